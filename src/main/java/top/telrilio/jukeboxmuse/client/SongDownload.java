package top.telrilio.jukeboxmuse.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;

/**
 * 在后台线程下载歌曲文件；{@link #stream()} 边下边读，读到还没下载的部分就等。
 */
final class SongDownload {
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .build();

    /** 已下载的字节；只在持有本对象锁时读写。 */
    private byte[] data = new byte[256 * 1024];
    private int length;
    private boolean done;
    private boolean cancelled;
    private IOException error;
    private volatile InputStream body;

    private SongDownload() {}

    /** 开始在后台下载 {@code url}。 */
    static SongDownload start(String url) {
        SongDownload download = new SongDownload();
        Thread t = new Thread(() -> download.run(url), "JukeboxMuse-Download");
        // A daemon thread, so a stalled download never keeps the game from exiting.
        t.setDaemon(true);
        t.start();
        return download;
    }

    private void run(String url) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("User-Agent", "Mozilla/5.0")
                    .GET()
                    .build();
            HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
            body = response.body();
            if (response.statusCode() >= 400) {
                throw new IOException("HTTP " + response.statusCode());
            }
            byte[] buf = new byte[16 * 1024];
            for (int n; !isCancelled() && (n = body.read(buf)) >= 0; ) {
                append(buf, n);
            }
        } catch (Exception e) {
            synchronized (this) {
                error = e instanceof IOException io ? io : new IOException(e.toString(), e);
            }
        } finally {
            close(body);
            synchronized (this) {
                done = true;
                notifyAll();
            }
        }
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }

    private synchronized void append(byte[] buf, int n) {
        if (length + n > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + n));
        }
        System.arraycopy(buf, 0, data, length, n);
        length += n;
        notifyAll();
    }

    /** 停止下载，正在等数据的 {@link #stream()} 随即读到结尾。 */
    void cancel() {
        synchronized (this) {
            cancelled = true;
            notifyAll();
        }
        // Closing the body also ends a read that is blocked on the network.
        close(body);
    }

    /** 从头读取歌曲：已下载的部分直接读，其余的等下载线程送来。 */
    InputStream stream() {
        return new InputStream() {
            private int pos;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (SongDownload.this) {
                    while (pos >= length && !done && !cancelled) {
                        try {
                            SongDownload.this.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new IOException("interrupted", e);
                        }
                    }
                    // A failed download is reported only after everything received has been read.
                    if (pos >= length || cancelled) {
                        if (error != null && !cancelled) {
                            throw error;
                        }
                        return -1;
                    }
                    int n = Math.min(len, length - pos);
                    System.arraycopy(data, pos, b, off, n);
                    pos += n;
                    return n;
                }
            }
        };
    }

    private static void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ignored) {
        }
    }
}
