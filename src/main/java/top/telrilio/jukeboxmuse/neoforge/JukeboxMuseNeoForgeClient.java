/*
 * Client-only wiring that forwards client setup, key-mapping registration, per-tick updates, HUD
 * rendering and logout from NeoForge's buses into ClientHooks. Setup and key mappings are mod-bus
 * lifecycle events. The other three are game events and so go on the global NeoForge bus.
 */
package top.telrilio.jukeboxmuse.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import top.telrilio.jukeboxmuse.JukeboxMuse;
import top.telrilio.jukeboxmuse.client.ClientHooks;

/** NeoForge 客户端入口：客户端专属的事件注册。 */
@Mod(value = JukeboxMuse.MODID, dist = Dist.CLIENT)
public final class JukeboxMuseNeoForgeClient {

    public JukeboxMuseNeoForgeClient(IEventBus modEventBus) {
        // ClientHooks.init is deferred to client setup rather than run here in the constructor.
        modEventBus.addListener((FMLClientSetupEvent e) -> ClientHooks.init());
        modEventBus.addListener((RegisterKeyMappingsEvent e) -> {
            // The category is registered in the same event as the key that belongs to it.
            e.registerCategory(ClientHooks.CATEGORY);
            e.register(ClientHooks.OPEN_KEY);
        });
        // The Post variant fires at the end of each client tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> ClientHooks.tick());
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post e) -> ClientHooks.renderHud(e.getGuiGraphics()));
        // LoggingOut fires when the client leaves a session, so disconnect runs on every exit from
        // a world or server.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> ClientHooks.disconnect());
    }
}
