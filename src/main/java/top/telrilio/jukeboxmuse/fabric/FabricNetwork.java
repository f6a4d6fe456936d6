/*
 * Registers every mod payload type with Fabric networking. Serverbound types get a codec and a
 * global receiver that passes the decoded payload and the sending player to PacketHandlers.
 * Clientbound types only get their codec here.
 */
package top.telrilio.jukeboxmuse.fabric;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import top.telrilio.jukeboxmuse.network.MusePayloads;
import top.telrilio.jukeboxmuse.network.PacketHandlers;
import top.telrilio.jukeboxmuse.network.PayloadType;

final class FabricNetwork {

    private FabricNetwork() {
    }

    static void register() {
        for (PayloadType<?> type : MusePayloads.TO_SERVER) {
            PayloadTypeRegistry.serverboundPlay().register(type.mcType(), type.streamCodec());
            ServerPlayNetworking.registerGlobalReceiver(type.mcType(),
                    (packet, ctx) -> PacketHandlers.handle(packet.payload(), ctx.player()));
        }
        // Clientbound receivers are attached by the client initializer, since only a client can
        // handle these payloads.
        for (PayloadType<?> type : MusePayloads.TO_CLIENT) {
            PayloadTypeRegistry.clientboundPlay().register(type.mcType(), type.streamCodec());
        }
    }
}
