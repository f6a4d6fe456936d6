// Stand-in for Fabric API's ClientPlayNetworking: clientbound receivers (run on the client thread) and sending to
// the server, encoded with the serverbound codec.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import standin.host.Wire;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.clientboundPlay().codec(type.id()); // throws when the type is not registered
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        ByteBuf bytes = Wire.encode(PayloadTypeRegistry.serverboundPlay().codec(id), payload);
        Wire.toServer(bytes, (buf, player) -> ServerPlayNetworking.receive(id, buf, player));
    }

    /** Stand-in only: whether this client has a receiver for the type. */
    public static boolean hasReceiver(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    /** Stand-in only: a clientbound payload's bytes arrive on the client thread. */
    @SuppressWarnings("unchecked")
    public static void receive(Identifier id, ByteBuf bytes) {
        CustomPacketPayload payload = Wire.decode(PayloadTypeRegistry.clientboundPlay().codec(id), bytes);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (handler != null) {
            handler.receive(payload, new Context());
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

    public record Context() {
    }
}
