package top.telrilio.jukeboxmuse.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Minimal wire codec for the muse C/S payloads, built directly on Netty's {@link ByteBuf} rather than on
 * {@code StreamCodec}/{@code FriendlyByteBuf}.
 *
 * <p>Varint / string helpers follow the vanilla layout: varint-encoded ints and longs, and length-prefixed UTF-8
 * strings with a character cap.
 */
public interface MuseCodec<T> {
    void encode(ByteBuf buf, T value);

    T decode(ByteBuf buf);

    /** Build a codec from a raw {@code (buf,value)->void} encoder and {@code buf->T} decoder. */
    static <T> MuseCodec<T> of(BiConsumer<ByteBuf, T> encoder, Function<ByteBuf, T> decoder) {
        return new MuseCodec<>() {
            @Override
            public void encode(ByteBuf buf, T value) {
                encoder.accept(buf, value);
            }

            @Override
            public T decode(ByteBuf buf) {
                return decoder.apply(buf);
            }
        };
    }

    /** A codec that encodes nothing and decodes to {@code value}. */
    static <T> MuseCodec<T> unit(T value) {
        // Writes zero bytes, and every decode returns the same instance.
        return of((buf, v) -> {}, buf -> value);
    }

    /** Map this codec to another type by converting each side. */
    default <R> MuseCodec<R> map(Function<T, R> to, Function<R, T> from) {
        return of((buf, r) -> encode(buf, from.apply(r)), buf -> to.apply(decode(buf)));
    }

    /** A codec for a length-prefixed list. */
    default MuseCodec<List<T>> list() {
        return of((buf, list) -> {
            VAR_INT.encode(buf, list.size());
            for (T t : list) encode(buf, t);
        }, buf -> {
            int n = VAR_INT.decode(buf);
            // Rejects a count larger than the bytes left, before any list is allocated. This
            // assumes every element takes at least one byte, so a list of zero-byte elements
            // longer than the bytes remaining also fails.
            if (n < 0 || n > buf.readableBytes()) throw new DecoderException("Bad list size " + n);
            List<T> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(decode(buf));
            return list;
        });
    }

    MuseCodec<Boolean> BOOL = of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    MuseCodec<Integer> VAR_INT = of(MuseCodec::writeVarInt, MuseCodec::readVarInt);
    MuseCodec<Long> VAR_LONG = of(MuseCodec::writeVarLong, MuseCodec::readVarLong);
    /**
     * Fixed eight bytes, unlike VAR_LONG, whose size depends on the value.
     */
    MuseCodec<Long> LONG = of(ByteBuf::writeLong, ByteBuf::readLong);

    /** Vanilla {@code writeUtf}-compatible capped UTF string (short form). */
    MuseCodec<String> STRING = string(32767);

    /** A capped UTF string codec with an explicit maximum length (chars). */
    static MuseCodec<String> string(int maxLength) {
        return of((buf, s) -> writeUtf(buf, s, maxLength), buf -> readUtf(buf, maxLength));
    }

    /** A varint-ordinal-backed enum codec. */
    static <E extends Enum<E>> MuseCodec<E> ordinal(E[] values) {
        return of((buf, e) -> VAR_INT.encode(buf, e.ordinal()), buf -> {
            int i = VAR_INT.decode(buf);
            // Ordinals are positions in values(), so reordering or inserting enum constants
            // changes what existing bytes mean on the other side.
            if (i < 0 || i >= values.length) throw new DecoderException("Bad ordinal " + i);
            return values[i];
        });
    }

    static void writeVarInt(ByteBuf buf, int value) {
        // -128 masks every bit above the low seven. Each pass emits seven bits with the
        // continuation bit set. For example, 300 is written as 0xAC then 0x02. The shift is
        // unsigned, so any negative int takes all five bytes.
        while ((value & -128) != 0) {
            buf.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    static int readVarInt(ByteBuf buf) {
        int value = 0;
        // Accepts at most five bytes (shifts 0 to 28); a fifth byte that still has the
        // continuation bit set throws. A buffer that runs out throws from readByte.
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
        throw new DecoderException("VarInt too big");
    }

    static void writeVarLong(ByteBuf buf, long value) {
        while ((value & -128L) != 0L) {
            buf.writeByte(((int) value & 127) | 128);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    static long readVarLong(ByteBuf buf) {
        long value = 0L;
        // Accepts at most ten bytes; a negative long always uses all ten.
        for (int shift = 0; shift < 70; shift += 7) {
            byte b = buf.readByte();
            value |= (long) (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
        throw new DecoderException("VarLong too big");
    }

    // ---- vanilla-compatible UTF (writeUtf/readUtf) -------------------------

    /** Write a capped UTF string: varint byte-length prefix + UTF-8 bytes. */
    private static void writeUtf(ByteBuf buf, String s, int maxLength) {
        // A null string fails here on s.length(), so every string field must be non-null.
        if (s.length() > maxLength) throw new EncoderException("String too long (" + s.length() + " > " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // One char encodes to at most three UTF-8 bytes, and a surrogate pair becomes four bytes
        // for two chars. So maxLength * 3 bounds the bytes, matching the reader's limit.
        if (bytes.length > maxLength * 3) throw new EncoderException("String too long (" + bytes.length + " bytes)");
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    private static String readUtf(ByteBuf buf, int maxLength) {
        int bytes = readVarInt(buf);
        // The byte bound is checked before anything is read or decoded.
        if (bytes < 0 || bytes > maxLength * 3) throw new DecoderException("String too long (" + bytes + " bytes)");
        if (bytes > buf.readableBytes()) throw new DecoderException("String longer than the packet");
        // The indexed toString leaves the reader index where it is, so the skip below is what
        // consumes the bytes.
        String s = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
        buf.skipBytes(bytes);
        // The byte count alone does not fix the char count, so the char cap is checked again after
        // decoding.
        if (s.length() > maxLength) throw new DecoderException("String too long (" + s.length() + " > " + maxLength + ")");
        return s;
    }
}
