/*
 * Builds the compound codecs for the shared value types out of the MuseCodec primitives. Enums
 * travel as varint ordinals, a Song travels as eleven fields in a fixed order, and a QueueEntry
 * travels as its Song followed by the requester string. The SONG decoder must read fields in
 * exactly the order writeSong writes them, so the two always change together.
 */
package top.telrilio.jukeboxmuse.network;

import io.netty.buffer.ByteBuf;

import top.telrilio.jukeboxmuse.common.LoginMethod;
import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.QueueEntry;
import top.telrilio.jukeboxmuse.common.Song;

/**
 * Composed codecs for the common-module value types (built on the {@link MuseCodec} primitives).
 */
public final class MuseCodecs {
    private MuseCodecs() {
    }

    /**
     * The wire value is the constant's position in Platform.values(), so reordering or inserting
     * constants changes what the other side decodes. A decoded ordinal outside the array throws a
     * DecoderException.
     */
    public static final MuseCodec<Platform> PLATFORM = MuseCodec.ordinal(Platform.values());
    public static final MuseCodec<LoginMethod> LOGIN_METHOD = MuseCodec.ordinal(LoginMethod.values());
    /**
     * Keywords are capped at 64 chars: the encoder throws on longer input, and the decoder rejects
     * more than 192 bytes (64 × 3).
     */
    public static final MuseCodec<String> KEYWORD = MuseCodec.string(64);

    /**
     * Java evaluates constructor arguments left to right, so these reads consume the buffer in
     * writeSong's order and must also match Song's component order.
     */
    public static final MuseCodec<Song> SONG = MuseCodec.of(MuseCodecs::writeSong, buf -> new Song(
            PLATFORM.decode(buf),
            MuseCodec.STRING.decode(buf),
            MuseCodec.STRING.decode(buf),
            MuseCodec.LONG.decode(buf),
            MuseCodec.LONG.decode(buf),
            MuseCodec.STRING.decode(buf),
            MuseCodec.STRING.decode(buf),
            MuseCodec.STRING.decode(buf),
            MuseCodec.LONG.decode(buf),
            MuseCodec.BOOL.decode(buf),
            MuseCodec.STRING.decode(buf)));

    /**
     * The requester is written after the whole song, so a decoder consumes all eleven song fields
     * before reading it.
     */
    public static final MuseCodec<QueueEntry> QUEUE_ENTRY = MuseCodec.of(
            (buf, e) -> {
                SONG.encode(buf, e.song());
                MuseCodec.STRING.encode(buf, e.requester());
            },
            buf -> new QueueEntry(SONG.decode(buf), MuseCodec.STRING.decode(buf)));

    // Field order is part of the wire protocol — do not reorder.
    private static void writeSong(ByteBuf buf, Song s) {
        PLATFORM.encode(buf, s.platform());
        MuseCodec.STRING.encode(buf, s.id());
        MuseCodec.STRING.encode(buf, s.fileId());
        MuseCodec.LONG.encode(buf, s.albumId());
        MuseCodec.LONG.encode(buf, s.trackId());
        MuseCodec.STRING.encode(buf, s.name());
        MuseCodec.STRING.encode(buf, s.singer());
        MuseCodec.STRING.encode(buf, s.album());
        MuseCodec.LONG.encode(buf, s.durationMs());
        MuseCodec.BOOL.encode(buf, s.vip());
        MuseCodec.STRING.encode(buf, s.coverUrl());
    }
}
