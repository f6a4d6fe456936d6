/*
 * Client entry point. It swaps in a real client-to-server sender that wraps payloads in McPacket,
 * sets up ClientHooks and its key mapping, and routes each clientbound payload type to
 * ClientHandlers. It also hooks ClientHooks into the client tick, a lyrics HUD layer and
 * disconnects.
 */
package top.telrilio.jukeboxmuse.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;

import top.telrilio.jukeboxmuse.JukeboxMuse;
import top.telrilio.jukeboxmuse.client.ClientHandlers;
import top.telrilio.jukeboxmuse.client.ClientHooks;
import top.telrilio.jukeboxmuse.network.McPacket;
import top.telrilio.jukeboxmuse.network.MusePayloads;
import top.telrilio.jukeboxmuse.network.PayloadType;

public final class JukeboxMuseFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Done first, so sendToServer stops throwing from the moment the client has initialised.
        FabricServices.clientSender = p -> ClientPlayNetworking.send(new McPacket(p));
        ClientHooks.init();

        // The category is registered first so the open key's category exists when that mapping is
        // added.
        KeyMapping.Category.register(ClientHooks.CATEGORY.id());
        KeyMappingHelper.registerKeyMapping(ClientHooks.OPEN_KEY);

        for (PayloadType<?> type : MusePayloads.TO_CLIENT) {
            ClientPlayNetworking.registerGlobalReceiver(type.mcType(),
                    (packet, ctx) -> ClientHandlers.handle(packet.payload()));
        }

        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientHooks.tick());
        HudElementRegistry.addLast(JukeboxMuse.id("lyrics"),
                (graphics, delta) -> ClientHooks.renderHud(graphics));
        // client.execute schedules the cleanup on the client's main thread, rather than on
        // whichever thread delivers the disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(ClientHooks::disconnect));
    }
}
