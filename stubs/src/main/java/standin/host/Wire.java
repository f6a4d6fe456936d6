// Stand-in host: the connection between the server and this process's client. A payload crosses as bytes: the
// sender's codec encodes it into a netty ByteBuf, the receiver's codec decodes it on the receiver's thread.
package standin.host;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Wire {
    static volatile MinecraftServer server;
    /** The server side of this process's client (the only client with the mod); null while not connected. */
    static volatile ServerPlayer localPlayer;

    /** True when the player plays on this process's client, which has the mod; other players have a bare client. */
    public static boolean hasModClient(ServerPlayer player) {
        return player != null && player == localPlayer;
    }

    @SuppressWarnings("unchecked")
    public static ByteBuf encode(StreamCodec<? super ByteBuf, ?> codec, CustomPacketPayload payload) {
        ByteBuf buf = Unpooled.buffer();
        ((StreamCodec<ByteBuf, CustomPacketPayload>) codec).encode(buf, payload);
        return buf;
    }

    public static <T> T decode(StreamCodec<? super ByteBuf, T> codec, ByteBuf buf) {
        try {
            T value = codec.decode(buf);
            if (buf.isReadable()) {
                throw new DecoderException(buf.readableBytes() + " bytes left after decoding " + value);
            }
            return value;
        } finally {
            buf.release();
        }
    }

    /** Server to client: receive runs on the client thread; bytes for a player without the mod's client are dropped. */
    public static void toClient(ServerPlayer player, ByteBuf bytes, Consumer<ByteBuf> receive) {
        Minecraft mc = Minecraft.getInstance();
        if (!hasModClient(player) || mc == null) {
            bytes.release();
            return;
        }
        mc.execute(() -> receive.accept(bytes));
    }

    /** Client to server: receive runs on the server thread with the sending player. */
    public static void toServer(ByteBuf bytes, BiConsumer<ByteBuf, ServerPlayer> receive) {
        MinecraftServer s = server;
        ServerPlayer player = localPlayer;
        if (s == null || player == null) {
            bytes.release();
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        s.execute(() -> receive.accept(bytes, player));
    }
}
