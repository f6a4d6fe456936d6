package top.telrilio.jukeboxmuse.neoforge;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import top.telrilio.jukeboxmuse.client.ClientHandlers;
import top.telrilio.jukeboxmuse.network.McPacket;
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
        // Both sides must register the same version string, so changing it breaks connections
        // between mismatched client and server builds.
        PayloadRegistrar r = event.registrar("1");
        for (PayloadType<?> type : MusePayloads.TO_SERVER) {
            r.playToServer(
                    type.mcType(),
                    type.streamCodec(),
                    (packet, ctx) -> {
                        // Every registered type decodes to McPacket, so this cast holds; handlers
                        // work only on the inner payload.
                        MusePayloads.Payload payload = ((McPacket) packet).payload();
                        Player player = ctx.player();
                        // Handlers on the server side must accept a null player.
                        PacketHandlers.handle(payload, player instanceof ServerPlayer sp ? sp : null);
                    });
        }
        for (PayloadType<?> type : MusePayloads.TO_CLIENT) {
            r.playToClient(
                    type.mcType(),
                    type.streamCodec(),
                    (packet, ctx) -> ClientHandlers.handle(((McPacket) packet).payload()));
        }
    }
}
