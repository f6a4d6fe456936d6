// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry("C2S");
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry("S2C");
    private final Map<Identifier, StreamCodec<? super ByteBuf, ?>> codecs = new ConcurrentHashMap<>();
    private final String direction;

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    /**
     * Returns nothing here, while Fabric API returns the registered type and codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered for " + direction);
        }
    }

    /** Stand-in only: the codec registered for the type; throws for an unregistered one. */
    @SuppressWarnings("unchecked")
    public <T> StreamCodec<? super ByteBuf, T> codec(Identifier id) {
        StreamCodec<? super ByteBuf, ?> codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("No payload type has been registered with name \"" + id + "\" for " + direction);
        }
        return (StreamCodec<? super ByteBuf, T>) codec;
    }

    /** Stand-in only: forgets every registration. */
    public static void reset() {
        SERVERBOUND.codecs.clear();
        CLIENTBOUND.codecs.clear();
    }
}
