package top.telrilio.jukeboxmuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.telrilio.jukeboxmuse.Game.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import top.telrilio.jukeboxmuse.client.ClientState;
import top.telrilio.jukeboxmuse.config.ClientSettings;
import top.telrilio.jukeboxmuse.server.MusicService;

/** Jobs 1, 3, 4 and 5: loading on Fabric, the settings files and the status command. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricLoadingTest {

    @BeforeAll
    static void begin() throws Exception {
        start("fabric", false);
    }

    @AfterAll
    static void end() {
        stop();
    }

    @Test
    @Order(1)
    void loadsFromTheEntryPointsAndGreetsTheJoiningPlayer() {
        assertNotNull(MusicService.get());
        // The join handler sent the state without being asked: the client knows it manages and every platform.
        until(() -> ClientState.canManage && ClientState.accounts.size() == 3);
        run("key K");
        assertTrue(screen().startsWith("screen MusicScreen"));
        // Without the screenshot tour's property nothing is written, also after the tour's first 20 ticks.
        run("wait 1.5");
        assertFalse(Files.exists(dir.resolve("screenshots")));
    }

    @Test
    @Order(2)
    void statusListsEachPlatformUnderBothNames() {
        run("/jukeboxmuse status");
        saw("[cmd Dev] [点歌] 酷狗音乐：未登录，网易云音乐：未登录，QQ音乐：未登录；空闲；排队 0 首");
        run("/muse status");
        assertEquals(2, count("；空闲；排队 0 首"));
    }

    @Test
    @Order(3)
    void serverSettingsAreWrittenWithTheirComments() throws Exception {
        String text = Files.readString(dir.resolve("config/jukeboxmuse/server.json"));
        assertTrue(text.contains("// 每个玩家两次点歌之间至少间隔多少秒"), text);
    }

    @Test
    @Order(4)
    void screenTogglesAreSavedAndSurviveARestart() throws Exception {
        run("key ESCAPE");
        run("key K");
        run("click 56 15");
        String now = screen();
        // 静音 and 歌词悬浮 sit at the bottom of the now-playing tab.
        assertTrue(now.contains("label=\"静音\""), now);
        run("click 135 223");
        run("click 211 223");
        run("click 300 223");
        Path file = dir.resolve("config/jukeboxmuse/client.json");
        String saved = Files.readString(file);
        assertTrue(saved.contains("\"lyricHud\": false"), saved);
        // The file keeps two decimals.
        double volume = Math.round(ClientSettings.get().volume() * 100) / 100.0;
        assertTrue(volume != 0.6 && saved.contains("\"volume\": " + volume), saved);

        stop();
        assertNull(MusicService.get());
        // Other values in memory, so that only reading the file gives the saved ones back.
        ClientSettings other = ClientSettings.load(dir.resolve("other.json"));
        other.setVolume(0.6);
        other.setMuted(false);
        other.setLyricHud(true);
        start("fabric", false);
        assertTrue(ClientSettings.get().muted());
        assertFalse(ClientSettings.get().lyricHud());
        assertEquals(volume, ClientSettings.get().volume());
        run("key K");
        run("click 56 15");
        assertTrue(screen().contains("label=\"取消静音\""));
    }

    @Test
    @Order(5)
    void statusSaysWhenTheServiceIsNotRunning() {
        server(() -> {
            MusicService.stop();
            return null;
        });
        run("/muse status");
        saw("[cmd Dev error] 点歌服务未启动");
    }
}
