/*
 * Connects the server lifecycle to the shared music service. MusicService.start and stop run at
 * server start and stop. In between, each server tick and each player login reach whatever
 * instance MusicService.get() returns. Command registration goes to MuseCommands and does not
 * touch the service instance.
 */
package top.telrilio.jukeboxmuse.neoforge;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import top.telrilio.jukeboxmuse.JukeboxMuse;
import top.telrilio.jukeboxmuse.server.MuseCommands;
import top.telrilio.jukeboxmuse.server.MusicService;

/**
 * 服务端生命周期与时钟接线：把服务器启停、tick、玩家登录和命令注册转发给
 * {@link MusicService} / {@link MuseCommands}。
 */
@EventBusSubscriber(modid = JukeboxMuse.MODID)
final class NeoForgeServerEvents {

    private NeoForgeServerEvents() {}

    @SubscribeEvent
    static void onServerStarted(ServerStartedEvent event) {
        MusicService.start(event.getServer());
    }

    @SubscribeEvent
    static void onServerStopping(ServerStoppingEvent event) {
        MusicService.stop();
    }

    /**
     * The Post variant runs after the server has finished its own work for the tick.
     */
    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        // get() is checked for null, so ticks that arrive while no service exists are skipped.
        MusicService service = MusicService.get();
        if (service != null) {
            service.tick();
        }
    }

    @SubscribeEvent
    static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        MusicService service = MusicService.get();
        // Only ServerPlayer entities are handled, and a player who just joined is sent the current
        // state right away.
        if (service != null && event.getEntity() instanceof ServerPlayer player) {
            service.sendState(player);
        }
    }

    @SubscribeEvent
    static void onRegisterCommands(RegisterCommandsEvent event) {
        MuseCommands.register(event.getDispatcher());
    }
}
