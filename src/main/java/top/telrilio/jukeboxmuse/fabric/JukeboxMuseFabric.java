/*
 * Common Fabric entry point. It hands Fabric services to the shared core and registers payloads.
 * It starts and stops MusicService with the server, ticks it at the end of each server tick, sends
 * its state to joining players and registers the mod's commands.
 */
package top.telrilio.jukeboxmuse.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import top.telrilio.jukeboxmuse.JukeboxMuse;
import top.telrilio.jukeboxmuse.server.MuseCommands;
import top.telrilio.jukeboxmuse.server.MusicService;

public final class JukeboxMuseFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        JukeboxMuse.init(new FabricServices());
        FabricNetwork.register();

        ServerLifecycleEvents.SERVER_STARTED.register(MusicService::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> MusicService.stop());

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The null check skips work whenever get() returns no running service, so ticks and
            // joins outside the start/stop window do nothing.
            MusicService service = MusicService.get();
            if (service != null) {
                service.tick();
            }
        });

        // A joining player is sent the current state at once, rather than waiting for a later
        // update.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            MusicService service = MusicService.get();
            if (service != null) {
                service.sendState(handler.getPlayer());
            }
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                MuseCommands.register(dispatcher));
    }
}
