package top.telrilio.jukeboxmuse.client;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

import top.telrilio.jukeboxmuse.JukeboxMuse;
import top.telrilio.jukeboxmuse.config.ClientSettings;

/**
 * 在后台线程中解码歌曲并流式送入 OpenAL 播放。同一时间最多只有一个工作线程。
 */
public final class AudioPlayer {
    /**
     * 16 buffers of at least 250 ms each, so roughly 4 s of decoded audio can be queued ahead of
     * the play position.
     */
    private static final int BUFFER_COUNT = 16;
    private static final int BUFFER_MS = 250;
    /** 开始播放前至少排队的缓冲区数。 */
    private static final int PREBUFFER = 4;

    private static Worker worker;

    private AudioPlayer() {}

    /**
     * The old worker is stopped before the new thread starts, which keeps it to one worker at a
     * time. receivedAt is taken now, so time spent downloading and skipping is added on top of
     * offsetMs.
     */
    public static synchronized void play(String url, long offsetMs) {
        stop();
        worker = new Worker(url, offsetMs, System.currentTimeMillis());
        Thread t = new Thread(worker, "JukeboxMuse-Audio");
        t.setDaemon(true);
        t.start();
    }

    public static synchronized void stop() {
        if (worker != null) {
            worker.stop();
            worker = null;
        }
    }

    /** 是否有尚未结束的工作线程正在播放 {@code url}。 */
    public static synchronized boolean isPlaying(String url) {
        // finished is set by the worker itself when run() exits. A worker that ended on its own
        // therefore reports not playing while still referenced here.
        return worker != null && !worker.finished && worker.url.equals(url);
    }

    /** 播放位置（毫秒），没有播放或音频尚未就绪时为 -1。 */
    public static synchronized long positionMs() {
        return worker == null ? -1 : worker.positionMs;
    }

    /**
     * The mod volume is multiplied by the game's master and records volumes, and mute forces 0.
     * For example 0.8 × 1.0 × 0.5 = 0.4.
     */
    private static float gain() {
        if (ClientSettings.get().muted()) {
            return 0;
        }
        Options options = Minecraft.getInstance().options;
        return (float) (ClientSettings.get().volume()
                * options.getSoundSourceVolume(SoundSource.MASTER)
                * options.getSoundSourceVolume(SoundSource.RECORDS));
    }

    private static final class Worker implements Runnable {
        private final String url;
        private final long offsetMs;
        private final long receivedAt;

        volatile boolean stopped;
        volatile boolean finished;
        private volatile SongDownload download;
        volatile long positionMs = -1;

        Worker(String url, long offsetMs, long receivedAt) {
            this.url = url;
            this.offsetMs = offsetMs;
            this.receivedAt = receivedAt;
        }

        @Override
        public void run() {
            int source = 0;
            int[] buffers = new int[BUFFER_COUNT];
            download = SongDownload.start(url);

            // stop() 可能在下载创建之前就被调用，此时立即取消下载。
            if (stopped) {
                download.cancel();
            }

            try (InputStream in = download.stream()) {
                Bitstream bitstream = new Bitstream(new BufferedInputStream(in, 64 * 1024));
                Decoder decoder = new Decoder();

                // 服务器给出的偏移加上收到数据包后已经过的时间。
                double skipMs = offsetMs + (System.currentTimeMillis() - receivedAt);

                // 跳过偏移之前的帧：只读帧头，不解码，也不送入 OpenAL。
                double decodedMs = 0;
                Header pending = null;
                // The source is relative, at the origin and has no rolloff, so the song plays at
                // the same level wherever the listener is.
                source = AL10.alGenSources();
                AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
                AL10.alSource3f(source, AL10.AL_POSITION, 0, 0, 0);
                AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 0);
                AL10.alGenBuffers(buffers);

                while (!stopped) {
                    Header frame = bitstream.readFrame();
                    if (frame == null) {
                        break;
                    }
                    // The first frame that reaches the skip point is kept in pending and decoded
                    // first below. For example, with 26 ms frames and skipMs 100, the frames at 0,
                    // 26 and 52 are skipped and the one starting at 78 is kept.
                    if (decodedMs + frame.ms_per_frame() >= skipMs) {
                        pending = frame;
                        break;
                    }
                    decodedMs += frame.ms_per_frame();
                    bitstream.closeFrame();
                }
                // Returning here still runs finally, which frees the source and buffers.
                if (stopped) {
                    return;
                }
                // This is the stream time at the start of the first queued buffer. Each unqueued
                // buffer adds its length, and AL_SEC_OFFSET is added on top.
                double playedBaseMs = decodedMs;

                // 流式播放：不断填充空闲缓冲区并排入音源。
                Chunk chunk = new Chunk();
                // free is used as a stack of buffer ids that are not queued, with freeCount as its
                // size.
                int[] free = buffers.clone();
                int freeCount = BUFFER_COUNT;
                // Mirrors the source queue in order, so removeFirst pairs each unqueued buffer
                // with its duration.
                ArrayDeque<Double> queuedMs = new ArrayDeque<>();
                boolean exhausted = false;

                while (!stopped) {
                    // 回收已播放完的缓冲区并累计已播放时长。
                    for (int n = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED); n > 0; n--) {
                        free[freeCount++] = AL10.alSourceUnqueueBuffers(source);
                        playedBaseMs += queuedMs.removeFirst();
                    }

                    if (!exhausted && freeCount > 0) {
                        chunk.reset();
                        while (!stopped && chunk.ms < BUFFER_MS) {
                            Header header = pending != null ? pending : bitstream.readFrame();
                            pending = null;
                            if (header == null) {
                                break;
                            }
                            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                            bitstream.closeFrame();
                            chunk.append(out);
                        }
                        if (chunk.length > 0) {
                            int buffer = free[--freeCount];
                            AL10.alBufferData(buffer,
                                    chunk.channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16,
                                    chunk.data(), chunk.frequency);
                            AL10.alSourceQueueBuffers(source, buffer);
                            queuedMs.addLast(chunk.ms);
                        }
                        // A short chunk means readFrame returned null or playback stopped. No more
                        // chunks are filled after this.
                        if (chunk.ms < BUFFER_MS) {
                            exhausted = true; // 流耗尽
                        }
                    }

                    // The source starts only once PREBUFFER buffers are queued, or with whatever
                    // remains after the stream is exhausted. This also restarts a source that ran
                    // dry.
                    if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                        if (queuedMs.isEmpty()) {
                            if (exhausted) {
                                break; // 已完成播放
                            }
                        } else if (exhausted || queuedMs.size() >= PREBUFFER) {
                            AL10.alSourcePlay(source);
                        }
                    }

                    updateSource(source, playedBaseMs);
                    // Sleeps only when there is nothing to fill; otherwise it loops straight back
                    // to decode the next buffer.
                    if (exhausted || freeCount == 0) {
                        Thread.sleep(20); // 等待缓冲区播放完
                    }
                }
            } catch (InterruptedException ignored) {
                // 已取消
            } catch (Exception e) {
                JukeboxMuse.LOGGER.warn("Song playback failed", e);
            } finally {
                // Marks the worker idle for isPlaying() and positionMs() before the OpenAL cleanup
                // runs.
                finished = true;
                positionMs = -1;
                if (source != 0) {
                    AL10.alSourceStop(source);
                    // Detaches the buffers from the source before they are deleted.
                    AL10.alSourcei(source, AL10.AL_BUFFER, 0);
                    AL10.alDeleteSources(source);
                    AL10.alDeleteBuffers(buffers);
                }
            }
        }

        /**
         * Runs on the caller's thread. If download is still null here, run() sees stopped after
         * creating it and cancels it there.
         */
        void stop() {
            stopped = true;
            if (download != null) {
                download.cancel();
            }
        }

        private void updateSource(int source, double playedBaseMs) {
            AL10.alSourcef(source, AL10.AL_GAIN, gain());
            // For example, a base of 1000 ms and a source offset of 0.25 s gives 1250 ms.
            positionMs = (long) (playedBaseMs + AL10.alGetSourcef(source, AL11.AL_SEC_OFFSET) * 1000);
        }
    }

    /** 把解码出的帧累积成一个待提交的缓冲区。 */
    private static final class Chunk {
        /** 初始容量，不够时自动扩容。 */
        private short[] samples = new short[96000];
        int length;
        int channels = 2;
        int frequency = 44100;
        double ms;

        void reset() {
            length = 0;
            ms = 0;
        }

        void append(SampleBuffer out) {
            channels = out.getChannelCount();
            frequency = out.getSampleFrequency();
            int n = out.getBufferLength();
            if (length + n > samples.length) {
                // Grows to at least double the size, so repeated appends do not reallocate every
                // frame.
                short[] bigger = new short[Math.max(samples.length * 2, length + n)];
                System.arraycopy(samples, 0, bigger, 0, length);
                samples = bigger;
            }
            System.arraycopy(out.getBuffer(), 0, samples, length, n);
            length += n;
            // Samples are interleaved: 88200 shorts at 44100 Hz stereo gives 1000 ms. The channels
            // and frequency of the last frame apply to the whole chunk.
            ms = length * 1000.0 / (channels * frequency);
        }

        ShortBuffer data() {
            ShortBuffer buf = BufferUtils.createShortBuffer(length);
            buf.put(samples, 0, length).flip();
            return buf;
        }
    }
}
