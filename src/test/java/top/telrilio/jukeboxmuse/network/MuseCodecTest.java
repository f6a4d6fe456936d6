/*
 * Checks the network codec: varints and varlongs, string caps in both directions, and bounded list
 * counts and enum ordinals. It also checks that every payload type encodes and decodes back to an
 * equal value with no bytes left over. Payloads are taken in the order the TO_SERVER and TO_CLIENT
 * lists register them.
 */
package top.telrilio.jukeboxmuse.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import top.telrilio.jukeboxmuse.common.LoginMethod;
import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.QueueEntry;
import top.telrilio.jukeboxmuse.common.Song;

class MuseCodecTest {

    /**
     * Every field is set, including non-ASCII text and the VIP flag, so a round trip exercises
     * each one.
     */
    private static final Song SONG = new Song(Platform.QQ, "001abc", "002def", 7, 8, "晴天", "周杰伦", "叶惠美",
            269_000, true, "https://y.gtimg.cn/x.jpg");

    @Test
    void varIntsUseTheVanillaLayoutAndRejectOverlongInput() {
        ByteBuf buf = Unpooled.buffer();
        // 300 is 0x12C: the low seven bits 0x2C with the continue bit give 0xAC, and the remaining
        // 300>>7 = 2 gives 0x02.
        MuseCodec.writeVarInt(buf, 300);
        assertEquals(0xAC, buf.getUnsignedByte(0));
        assertEquals(0x02, buf.getUnsignedByte(1));
        assertEquals(300, MuseCodec.readVarInt(buf));

        // Negative values are written as unsigned, so an int of -1 needs all five bytes and a long
        // of -2 needs ten.
        MuseCodec.writeVarInt(buf.clear(), -1);
        assertEquals(5, buf.readableBytes());
        assertEquals(-1, MuseCodec.readVarInt(buf));
        MuseCodec.writeVarLong(buf.clear(), -2L);
        assertEquals(10, buf.readableBytes());
        assertEquals(-2L, MuseCodec.readVarLong(buf));

        // Five continue bytes followed by a sixth exceed the five-byte limit of an int, so
        // decoding must fail rather than wrap.
        byte[] six = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 1};
        assertThrows(DecoderException.class, () -> MuseCodec.readVarInt(Unpooled.wrappedBuffer(six)));
    }

    @Test
    void stringsAreCappedOnBothSides() {
        String long65 = "a".repeat(65);
        // KEYWORD's cap is 64 characters, so 65 fails on encode.
        assertThrows(EncoderException.class, () -> MuseCodecs.KEYWORD.encode(Unpooled.buffer(), long65));
        // The byte bound lets 65 ASCII bytes through; the character cap after decoding stops them.
        ByteBuf buf = Unpooled.buffer();
        MuseCodec.STRING.encode(buf, long65);
        assertThrows(DecoderException.class, () -> MuseCodecs.KEYWORD.decode(buf));
        // 64 Chinese characters take 192 bytes and still fit the keyword cap.
        String chinese = "歌".repeat(64);
        MuseCodecs.KEYWORD.encode(buf.clear(), chinese);
        assertEquals(chinese, MuseCodecs.KEYWORD.decode(buf));

        ByteBuf cut = Unpooled.buffer();
        // The length prefix claims 10 bytes but only 3 follow, so decoding must fail instead of
        // reading past the end.
        MuseCodec.writeVarInt(cut, 10);
        cut.writeBytes(new byte[3]);
        assertThrows(DecoderException.class, () -> MuseCodec.STRING.decode(cut));
    }

    @Test
    void listCountsAndOrdinalsAreBounded() {
        ByteBuf buf = Unpooled.buffer();
        // The count claims 5 elements but only one follows, so decoding the list fails.
        MuseCodec.writeVarInt(buf, 5);
        buf.writeByte(1);
        assertThrows(DecoderException.class, () -> MuseCodec.VAR_INT.list().decode(buf));

        ByteBuf ordinal = Unpooled.buffer();
        // values().length is one past the last ordinal, the smallest value out of range.
        MuseCodec.writeVarInt(ordinal, Platform.values().length);
        assertThrows(DecoderException.class, () -> MuseCodecs.PLATFORM.decode(ordinal));
    }

    @Test
    void everyPayloadTypeRoundTrips() {
        QueueEntry entry = new QueueEntry(SONG, "Alex");
        // The payloads are listed in registration order; RemoveC2S(-1) shows that a negative index
        // round-trips, because the codec does not range-check it.
        List<MusePayloads.Payload> payloads = List.of(
                MusePayloads.HelloC2S.INSTANCE,
                new MusePayloads.SearchC2S(Platform.NETEASE, "晴天", 2),
                new MusePayloads.RequestSongC2S(SONG),
                MusePayloads.SkipC2S.INSTANCE,
                new MusePayloads.RemoveC2S(-1),
                new MusePayloads.LoginStartC2S(LoginMethod.WECHAT),
                new MusePayloads.LogoutC2S(Platform.QQ),
                new MusePayloads.SearchResultS2C(Platform.KUGOU, "晴天", 3, List.of(SONG, SONG), "出错了"),
                new MusePayloads.QueueS2C(List.of(entry, entry)),
                new MusePayloads.PlayS2C(entry, "https://host/a.mp3", 12_345, "[00:01]a", "[00:01]A"),
                MusePayloads.StopS2C.INSTANCE,
                new MusePayloads.AccountS2C(true, List.of(
                        new MusePayloads.AccountInfo(Platform.NETEASE, true, "昵称", true, "https://qr", "已登录"))));
        List<PayloadType<?>> types = new ArrayList<>();
        for (MusePayloads.Payload payload : payloads) {
            ByteBuf buf = Unpooled.buffer();
            payload.type().encode(buf, payload);
            // The check relies on each payload's equals, and the type's toString names the one
            // that fails.
            assertEquals(payload, payload.type().decode(buf), payload.type().toString());
            assertEquals(0, buf.readableBytes(), payload.type() + " left bytes unread");
            types.add(payload.type());
        }
        List<PayloadType<?>> registered = new ArrayList<>(MusePayloads.TO_SERVER);
        registered.addAll(MusePayloads.TO_CLIENT);
        // Because the list follows registration order, this also checks that every registered type
        // is covered once and in sequence.
        assertEquals(registered, types);
    }
}
