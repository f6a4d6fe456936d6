/*
 * Boots the game on the neoforge loader and checks the same things the Fabric path gives. The
 * music service exists and the client config file is written. The client gets manage rights and
 * three accounts, /muse status reports Kugou as signed out, and K opens the music screen.
 */
package top.telrilio.jukeboxmuse;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.telrilio.jukeboxmuse.Game.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import top.telrilio.jukeboxmuse.client.ClientState;
import top.telrilio.jukeboxmuse.server.MusicService;

/** Job 2: the two @Mod classes, NeoForgeServerEvents and NeoForgeNetwork give the same results as Fabric. */
class NeoForgeLoadingTest {

    @Test
    void loadsThroughTheModBusAndTheGameBus() throws Exception {
        start("neoforge", false);
        try {
            assertNotNull(MusicService.get());
            assertTrue(Files.exists(dir.resolve("config/jukeboxmuse/client.json")));
            until(() -> ClientState.canManage && ClientState.accounts.size() == 3);
            run("/muse status");
            saw("[cmd Dev] [点歌] 酷狗音乐：未登录");
            run("key K");
            assertTrue(screen().startsWith("screen MusicScreen"));
        } finally {
            stop();
        }
        // This check sits outside the try, so it also shows that stop() removed the service.
        assertNull(MusicService.get());
    }
}
