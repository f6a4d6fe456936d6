package top.telrilio.jukeboxmuse.platform;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import top.telrilio.jukeboxmuse.network.MusePayloads;
import top.telrilio.jukeboxmuse.server.MusicService;

/**
 * Loader-specific operations that can't live in common code.
 *
 * <p>An implementation is registered through {@link #install}.
 */
public interface LoaderServices {

    /** Configuration directory. */
    Path configDir();

    /** Client -> server. */
    void sendToServer(MusePayloads.Payload payload);

    /** Server -> the given client. */
    void sendToPlayer(ServerPlayer target, MusePayloads.Payload payload);

    /** Server -> every connected client; does nothing when no server is running. */
    default void sendToAllPlayers(MusePayloads.Payload payload) {
        MinecraftServer s = MusicService.server();
        if (s == null) {
            return;
        }
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            sendToPlayer(p, payload);
        }
    }

    // ---- static holder --------------------------------------------------

    static LoaderServices get() {
        // Read the volatile field once so the null check and the returned value refer to the same
        // instance.
        LoaderServices s = Holder.instance;
        if (s == null) {
            throw new IllegalStateException("No mod loader services installed");
        }
        return s;
    }

    /**
     * Replaces any earlier instance; installing null makes get() throw again.
     */
    static void install(LoaderServices services) {
        Holder.instance = services;
    }

    final class Holder {
        /**
         * Volatile so an install on one thread is visible to others. Interface fields can't be
         * mutable, which is why this nested class holds it.
         */
        private static volatile LoaderServices instance;
        private Holder() {}
    }
}
