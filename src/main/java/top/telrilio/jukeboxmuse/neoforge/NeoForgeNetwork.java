/*
 * Registers every Muse payload type with NeoForge under one protocol version. Received payloads
 * are routed to the shared handlers: server-bound ones go to PacketHandlers with the sender, and
 * client-bound ones go to ClientHandlers. Each type supplies both its NeoForge type and its stream
 * codec, so the type lists alone decide what is registered.
 */
package top.telrilio.jukeboxmuse.neoforge;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import top.telrilio.jukeboxmuse.client.ClientHandlers;
import top.telrilio.jukeboxmuse.network.MusePayloads;
import top.telrilio.jukeboxmuse.network.PacketHandlers;
import top.telrilio.jukeboxmuse.network.PayloadType;

/**
 * NeoForge 网络注册 + 收包分发。发往服务端的包把 player 收窄成 {@link ServerPlayer}，
 * 不是则传 null。
 */
final class NeoForgeNetwork {

    private NeoForgeNetwork() {}

    static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must report the same PROTOCOL_VERSION for the connection to accept these
        // payloads.
        PayloadRegistrar r = event.registrar(PacketHandlers.PROTOCOL_VERSION);
        for (PayloadType<?> type : MusePayloads.TO_SERVER) {
            r.playToServer(
                    type.mcType(),
                    type.streamCodec(),
                    (packet, ctx) -> PacketHandlers.handle(packet.payload(),
                            ctx.player() instanceof ServerPlayer sp ? sp : null));
        }
        // The handler receives the wrapping packet, and payload() unwraps the shared payload
        // before dispatch.
        for (PayloadType<?> type : MusePayloads.TO_CLIENT) {
            r.playToClient(
                    type.mcType(),
                    type.streamCodec(),
                    (packet, ctx) -> ClientHandlers.handle(packet.payload()));
        }
    }
}
