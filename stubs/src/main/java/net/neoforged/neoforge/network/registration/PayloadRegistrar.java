// Stand-in for NeoForge's PayloadRegistrar: registers each payload type's codec and handler for one direction.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.host.Wire;

public class PayloadRegistrar {
    /** Stand-in only: what is registered, per direction. */
    public static final Map<Identifier, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    public static final Map<Identifier, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    /** The version would be compared with the other side's; here both sides are this one mod. */
    public PayloadRegistrar(String version) {
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_SERVER, type, new Registration<>(codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_CLIENT, type, new Registration<>(codec, handler));
    }

    private PayloadRegistrar add(Map<Identifier, Registration<?>> map, CustomPacketPayload.Type<?> type, Registration<?> r) {
        if (map.putIfAbsent(type.id(), r) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        return this;
    }

    /** Stand-in only: the registration of a payload's type; throws for an unregistered one. */
    public static Registration<?> find(Map<Identifier, Registration<?>> map, CustomPacketPayload payload) {
        Registration<?> r = map.get(payload.type().id());
        if (r == null) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered");
        }
        return r;
    }

    /** Stand-in only: forgets every registration. */
    public static void reset() {
        TO_SERVER.clear();
        TO_CLIENT.clear();
    }

    /** Stand-in only: one registered payload type. */
    public record Registration<T extends CustomPacketPayload>(StreamCodec<? super ByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        public ByteBuf encode(CustomPacketPayload payload) {
            return Wire.encode(codec, payload);
        }

        /** Decodes the bytes with this side's codec and runs the handler (call on the receiving side's thread). */
        public void receive(ByteBuf bytes, Player player) {
            handler.handle(Wire.decode(codec, bytes), () -> player);
        }
    }
}
