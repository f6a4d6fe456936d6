/*
 * Checks config loading. ServerSettings clamps out-of-range numbers, keeps quality only when it is
 * 320 and otherwise uses 128, and reads a file with a leading comment. It rewrites the file with
 * the corrected values and gives the defaults for broken input. ClientSettings saves each setter's
 * change and reads it back.
 */
package top.telrilio.jukeboxmuse.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @Test
    void serverValuesAreClampedAndOnly320IsKept(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("server.json");
        Files.writeString(file, """
                // 注释也能读
                {"cooldownSeconds": -5, "maxQueuedPerPlayer": 1000, "maxQueueSize": 0, "quality": "256", "debugLog": true}
                """);
        // The fields are cooldown, per-player cap, queue size, quality and debug log. -5 rises to
        // 0, 1000 falls to 100, 0 rises to 1, and 256 becomes 128.
        assertEquals(new ServerSettings(0, 100, 1, "128", true), ServerSettings.load(file));
        assertTrue(Files.readString(file).contains("\"quality\": \"128\""));

        Files.writeString(file, "{\"quality\": \"320\", \"maxQueueSize\": \"many\"}");
        // The missing fields and the non-numeric queue size take 30, 3, 50 and false, while 320 is
        // kept.
        assertEquals(new ServerSettings(30, 3, 50, "320", false), ServerSettings.load(file));
    }

    @Test
    void brokenFilesGiveTheDefaults(@TempDir Path dir) throws Exception {
        Path server = dir.resolve("server.json");
        Files.writeString(server, "{ not json");
        assertEquals(ServerSettings.DEFAULTS, ServerSettings.load(server));
    }

    @Test
    void clientTogglesAreSavedAndReadBack(@TempDir Path dir) throws Exception {
        // A broken file gives the defaults (the first load in this JVM starts from them).
        Path file = dir.resolve("client.json");
        // An array is valid JSON but not an object, so it is treated as broken.
        Files.writeString(file, "[1, 2]");
        ClientSettings settings = ClientSettings.load(file);
        assertEquals(0.6, settings.volume());
        assertFalse(settings.muted());
        assertTrue(settings.lyricHud());
        // 1.7 is stored capped at 1.0, as the reload below shows.
        settings.setVolume(1.7);
        settings.setMuted(true);
        settings.setLyricHud(false);

        // Other values in memory, so that only reading the file gives the saved ones back.
        ClientSettings other = ClientSettings.load(dir.resolve("other.json"));
        other.setVolume(0.5);
        other.setMuted(false);
        other.setLyricHud(true);
        ClientSettings again = ClientSettings.load(file);
        assertEquals(1.0, again.volume());
        assertTrue(again.muted());
        assertFalse(again.lyricHud());
        assertTrue(Files.readString(file).contains("\"lyricHud\": false"));
    }
}
