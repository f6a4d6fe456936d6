/*
 * Runs each provider against the local platforms started once by Platforms.start(). For each error
 * it checks the message and whether it is flagged as needing verification. Account files go in a
 * fresh @TempDir for each test.
 */
package top.telrilio.jukeboxmuse.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.music.Platforms;
import top.telrilio.jukeboxmuse.common.Song;
import top.telrilio.jukeboxmuse.kugou.KugouException;
import top.telrilio.jukeboxmuse.kugou.KugouProvider;
import top.telrilio.jukeboxmuse.netease.NeteaseApi;
import top.telrilio.jukeboxmuse.qqmusic.QqMusicApi;

/** How each provider maps the platforms' answers to errors, against the stand-in platforms. */
class ProviderErrorsTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void platforms() {
        Platforms.start();
    }

    /**
     * Platforms.risk stays on until turned off, so all three are reset after each test to keep one
     * test's risk state out of the next.
     */
    @AfterEach
    void calm() {
        for (String p : List.of("kugou", "netease", "qq")) {
            Platforms.risk(p, false);
        }
    }

    /**
     * Fails with the list in the message unless there is exactly one song.
     */
    private static Song only(List<Song> songs) {
        assertEquals(1, songs.size(), songs.toString());
        return songs.get(0);
    }

    @Test
    void netease() throws Exception {
        // A session the platform no longer knows answers 301.
        Files.writeString(dir.resolve("stale.json"), "{\"musicU\": \"stale\", \"deviceId\": \"AB\"}");
        // The platform rejects this musicU, and the result is a plain expired-login error rather
        // than a verification request.
        MusicException stale = assertThrows(MusicException.class,
                () -> new NeteaseApi(dir.resolve("stale.json")).search("晴空", 1, 20));
        assertEquals("网易云登录已失效，请重新扫码登录", stale.getMessage());
        assertFalse(stale.verificationRequired());
    }

    @Test
    void qq() throws Exception {
        Files.writeString(dir.resolve("stale.json"), "{\"musicid\": 42, \"musickey\": \"Q_H_L_stale\", \"loginType\": 2}");
        QqMusicApi stale = new QqMusicApi(dir.resolve("stale.json"));
        // A stale musickey makes refresh fail as an expired login; with risk on, a search on
        // another account file fails with the verification flag set.
        MusicException expired = assertThrows(MusicException.class, stale::refresh);
        assertEquals("QQ 音乐登录已失效，请重新扫码登录", expired.getMessage());
        assertFalse(expired.verificationRequired());

        Platforms.risk("qq", true);
        QqMusicApi api = new QqMusicApi(dir.resolve("qq.json"));
        assertTrue(assertThrows(MusicException.class, () -> api.search("风", 1, 20)).verificationRequired());
    }

    @Test
    void kugou() throws Exception {
        KugouProvider provider = new KugouProvider(dir.resolve("kugou.json"));
        // Registration fails on the stand-in; prepare logs it and the calls go on without a dfid.
        provider.prepare();
        // The VIP song's URL request fails, but not as a verification demand, which tells a VIP
        // refusal apart from risk control.
        Song vip = only(provider.search("Neon Rain", 1, 20));
        assertTrue(vip.vip());
        assertFalse(assertThrows(KugouException.class, () -> provider.songUrl(vip, "320")).verificationRequired());

        Platforms.risk("kugou", true);
        // With risk on, the search error is flagged for verification.
        KugouException risk = assertThrows(KugouException.class, () -> provider.search("红砖", 1, 20));
        assertTrue(risk.verificationRequired());
    }
}
