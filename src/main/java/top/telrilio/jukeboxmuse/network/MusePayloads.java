/*
 * Defines each client-to-server and server-to-client message as a record whose static TYPE pairs a
 * path name with a MuseCodec. type() hands that TYPE back, so McPacket can take its Minecraft
 * packet type from it and PayloadType can find the codec. Field-less messages share one INSTANCE
 * and a unit codec, so they occupy no bytes and always decode to that same object. Single-field
 * messages reuse an existing codec through map, while multi-field ones write fields in a fixed
 * order that their decoder reads back identically. TO_SERVER and TO_CLIENT group the seven and
 * five types by direction.
 */
package top.telrilio.jukeboxmuse.network;

import java.util.List;

import top.telrilio.jukeboxmuse.common.LoginMethod;
import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.QueueEntry;
import top.telrilio.jukeboxmuse.common.Song;

/**
 * The 12 typed client↔server payloads. Each is a record with its own {@link PayloadType} (path + codec); each is
 * carried inside a {@link McPacket} Minecraft packet (see {@link McPacket}).
 *
 * <p>{@link #TO_SERVER} / {@link #TO_CLIENT} list the types per direction. All records implement {@link Payload};
 * the three no-field ones are singletons.
 */
public final class MusePayloads {
    private MusePayloads() {
    }

    /** A muse payload. Every payload carries its own type. */
    public interface Payload {
        /**
         * PayloadType.encode casts the payload to the descriptor's type, so each record must
         * return its own TYPE here or encoding fails with a ClassCastException.
         */
        PayloadType<?> type();
    }

    // ---- client → server ----------------------------------------------------

    /** 客户端握手。 */
    public record HelloC2S() implements Payload {
        public static final HelloC2S INSTANCE = new HelloC2S();
        /**
         * INSTANCE is initialized first, so the unit codec captures the built object: a hello has
         * an empty body and decodes to INSTANCE.
         */
        public static final PayloadType<HelloC2S> TYPE = new PayloadType<>("hello", MuseCodec.unit(INSTANCE));

        @Override
        public PayloadType<HelloC2S> type() {
            return TYPE;
        }
    }

    /** 搜索。 */
    public record SearchC2S(Platform platform, String keyword, int page) implements Payload {
        /**
         * The wire order is platform ordinal, keyword, then page; the decoder lambda reads them
         * back in that same order. A keyword over 64 chars makes encoding throw an
         * EncoderException.
         */
        public static final PayloadType<SearchC2S> TYPE = new PayloadType<>("search", MuseCodec.of(
                (buf, p) -> {
                    MuseCodecs.PLATFORM.encode(buf, p.platform);
                    MuseCodecs.KEYWORD.encode(buf, p.keyword);
                    // A varint keeps small pages to one byte (page 3 is the single byte 0x03),
                    // while any negative page takes five bytes.
                    MuseCodec.VAR_INT.encode(buf, p.page);
                },
                buf -> new SearchC2S(MuseCodecs.PLATFORM.decode(buf), MuseCodecs.KEYWORD.decode(buf), MuseCodec.VAR_INT.decode(buf))));

        @Override
        public PayloadType<SearchC2S> type() {
            return TYPE;
        }
    }

    /** 点播。 */
    public record RequestSongC2S(Song song) implements Payload {
        /**
         * map reuses the Song codec directly, so the request body is exactly the eleven Song
         * fields with no extra framing.
         */
        public static final PayloadType<RequestSongC2S> TYPE =
                new PayloadType<>("request_song", MuseCodecs.SONG.map(RequestSongC2S::new, RequestSongC2S::song));

        @Override
        public PayloadType<RequestSongC2S> type() {
            return TYPE;
        }
    }

    /** 切歌。 */
    public record SkipC2S() implements Payload {
        public static final SkipC2S INSTANCE = new SkipC2S();
        /**
         * Like hello, skip has an empty body that decodes to the shared INSTANCE.
         */
        public static final PayloadType<SkipC2S> TYPE = new PayloadType<>("skip", MuseCodec.unit(INSTANCE));

        @Override
        public PayloadType<SkipC2S> type() {
            return TYPE;
        }
    }

    /** 移除队列项。 */
    public record RemoveC2S(int index) implements Payload {
        /**
         * The index travels as one varint; the codec accepts any int, negative values included.
         */
        public static final PayloadType<RemoveC2S> TYPE =
                new PayloadType<>("remove", MuseCodec.VAR_INT.map(RemoveC2S::new, RemoveC2S::index));

        @Override
        public PayloadType<RemoveC2S> type() {
            return TYPE;
        }
    }

    /** 开始登录。 */
    public record LoginStartC2S(LoginMethod method) implements Payload {
        /**
         * The method travels as its LoginMethod ordinal, so that enum's constant order is part of
         * the protocol.
         */
        public static final PayloadType<LoginStartC2S> TYPE =
                new PayloadType<>("login_start", MuseCodecs.LOGIN_METHOD.map(LoginStartC2S::new, LoginStartC2S::method));

        @Override
        public PayloadType<LoginStartC2S> type() {
            return TYPE;
        }
    }

    /** 登出。 */
    public record LogoutC2S(Platform platform) implements Payload {
        public static final PayloadType<LogoutC2S> TYPE =
                new PayloadType<>("logout", MuseCodecs.PLATFORM.map(LogoutC2S::new, LogoutC2S::platform));

        @Override
        public PayloadType<LogoutC2S> type() {
            return TYPE;
        }
    }

    // ---- server → client ----------------------------------------------------

    /** 搜索结果。 */
    public record SearchResultS2C(Platform platform, String keyword, int page, List<Song> songs, String error)
            implements Payload {
        /**
         * Built once from the Song codec. The list decoder rejects a count that is negative or
         * larger than the bytes left, because each song takes at least one byte.
         */
        private static final MuseCodec<List<Song>> SONGS = MuseCodecs.SONG.list();
        /**
         * Unlike SearchC2S, the echoed keyword uses the general 32767-char STRING codec rather
         * than the 64-char KEYWORD one.
         */
        public static final PayloadType<SearchResultS2C> TYPE = new PayloadType<>("search_result", MuseCodec.of(
                (buf, p) -> {
                    MuseCodecs.PLATFORM.encode(buf, p.platform);
                    MuseCodec.STRING.encode(buf, p.keyword);
                    MuseCodec.VAR_INT.encode(buf, p.page);
                    SONGS.encode(buf, p.songs);
                    // error is written as a plain string after the songs, so it must be non-null
                    // (s.length() would throw). An empty song list still writes a one-byte zero
                    // count.
                    MuseCodec.STRING.encode(buf, p.error);
                },
                buf -> new SearchResultS2C(MuseCodecs.PLATFORM.decode(buf), MuseCodec.STRING.decode(buf),
                        MuseCodec.VAR_INT.decode(buf), SONGS.decode(buf), MuseCodec.STRING.decode(buf))));

        @Override
        public PayloadType<SearchResultS2C> type() {
            return TYPE;
        }
    }

    /** 队列快照。 */
    public record QueueS2C(List<QueueEntry> queue) implements Payload {
        /**
         * A queue snapshot is a varint count followed by each entry as its song and then its
         * requester; an empty queue encodes as the single byte 0.
         */
        public static final PayloadType<QueueS2C> TYPE =
                new PayloadType<>("queue", MuseCodecs.QUEUE_ENTRY.list().map(QueueS2C::new, QueueS2C::queue));

        @Override
        public PayloadType<QueueS2C> type() {
            return TYPE;
        }
    }

    /** 开始播放。 */
    public record PlayS2C(QueueEntry entry, String url, long elapsedMs, String lyric, String translation)
            implements Payload {
        /**
         * The body order is queue entry, url, elapsed time, lyric and translation. Each string is
         * capped at 32767 chars, so a longer lyric makes encoding throw.
         */
        public static final PayloadType<PlayS2C> TYPE = new PayloadType<>("play", MuseCodec.of(
                (buf, p) -> {
                    MuseCodecs.QUEUE_ENTRY.encode(buf, p.entry);
                    MuseCodec.STRING.encode(buf, p.url);
                    // A varint long sizes the value by magnitude: 1500 ms takes two bytes instead
                    // of LONG's fixed eight, though Song's own long fields stay fixed-width.
                    MuseCodec.VAR_LONG.encode(buf, p.elapsedMs);
                    MuseCodec.STRING.encode(buf, p.lyric);
                    MuseCodec.STRING.encode(buf, p.translation);
                },
                buf -> new PlayS2C(MuseCodecs.QUEUE_ENTRY.decode(buf), MuseCodec.STRING.decode(buf),
                        MuseCodec.VAR_LONG.decode(buf), MuseCodec.STRING.decode(buf), MuseCodec.STRING.decode(buf))));

        @Override
        public PayloadType<PlayS2C> type() {
            return TYPE;
        }
    }

    /** 停止播放。 */
    public record StopS2C() implements Payload {
        public static final StopS2C INSTANCE = new StopS2C();
        /**
         * Stop carries no data; its arrival is the whole message.
         */
        public static final PayloadType<StopS2C> TYPE = new PayloadType<>("stop", MuseCodec.unit(INSTANCE));

        @Override
        public PayloadType<StopS2C> type() {
            return TYPE;
        }
    }

    // ---- 登录状态 ------------------------------------------------------

    /** 单个平台的登录状态，用于 {@link AccountS2C} 的列表。 */
    public record AccountInfo(Platform platform,
                              boolean loggedIn,
                              String nickname,
                              boolean vip,
                              String qrContent,
                              String loginState) {
        /**
         * AccountInfo is not a Payload and has no TYPE; this codec serves only as the element
         * codec for AccountS2C's list. All three strings must be non-null when encoding.
         */
        public static final MuseCodec<AccountInfo> CODEC = MuseCodec.of(
                (buf, a) -> {
                    MuseCodecs.PLATFORM.encode(buf, a.platform);
                    MuseCodec.BOOL.encode(buf, a.loggedIn);
                    MuseCodec.STRING.encode(buf, a.nickname);
                    MuseCodec.BOOL.encode(buf, a.vip);
                    MuseCodec.STRING.encode(buf, a.qrContent);
                    MuseCodec.STRING.encode(buf, a.loginState);
                },
                buf -> new AccountInfo(MuseCodecs.PLATFORM.decode(buf), MuseCodec.BOOL.decode(buf),
                        MuseCodec.STRING.decode(buf), MuseCodec.BOOL.decode(buf), MuseCodec.STRING.decode(buf),
                        MuseCodec.STRING.decode(buf)));
    }

    /** 登录状态。 */
    public record AccountS2C(boolean canManage, List<AccountInfo> accounts) implements Payload {
        private static final MuseCodec<List<AccountInfo>> ACCOUNTS = AccountInfo.CODEC.list();
        /**
         * canManage comes before the list, so the decoder reads the boolean, then the count, then
         * each AccountInfo.
         */
        public static final PayloadType<AccountS2C> TYPE = new PayloadType<>("account", MuseCodec.of(
                (buf, p) -> {
                    MuseCodec.BOOL.encode(buf, p.canManage);
                    ACCOUNTS.encode(buf, p.accounts);
                },
                buf -> new AccountS2C(MuseCodec.BOOL.decode(buf), ACCOUNTS.decode(buf))));

        @Override
        public PayloadType<AccountS2C> type() {
            return TYPE;
        }
    }

    /** Client → server payload types. */
    public static final List<PayloadType<?>> TO_SERVER = List.of(
            HelloC2S.TYPE, SearchC2S.TYPE, RequestSongC2S.TYPE, SkipC2S.TYPE,
            RemoveC2S.TYPE, LoginStartC2S.TYPE, LogoutC2S.TYPE);

    /** Server → client payload types. */
    public static final List<PayloadType<?>> TO_CLIENT = List.of(
            SearchResultS2C.TYPE, QueueS2C.TYPE, PlayS2C.TYPE, StopS2C.TYPE, AccountS2C.TYPE);
}
