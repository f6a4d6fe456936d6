// Stand-in for Fabric API's ServerPlayNetworking: serverbound receivers (run on the server thread) and sending to a
// player's client, encoded with the clientbound codec.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import standin.host.Wire;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.serverboundPlay().codec(type.id()); // throws when the type is not registered
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True when the player's client has a receiver for the type (only this process's client has the mod). */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return Wire.hasModClient(player) && ClientPlayNetworking.hasReceiver(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        ByteBuf bytes = Wire.encode(PayloadTypeRegistry.clientboundPlay().codec(id), payload);
        Wire.toClient(player, bytes, buf -> ClientPlayNetworking.receive(id, buf));
    }

    /** Stand-in only: a serverbound payload's bytes arrive on the server thread. */
    @SuppressWarnings("unchecked")
    public static void receive(Identifier id, ByteBuf bytes, ServerPlayer player) {
        CustomPacketPayload payload = Wire.decode(PayloadTypeRegistry.serverboundPlay().codec(id), bytes);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (handler != null) {
            handler.receive(payload, new Context(player));
        }
    }

    /** Stand-in only: forgets every receiver. */
    public static void reset() {
        RECEIVERS.clear();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
    }
}
