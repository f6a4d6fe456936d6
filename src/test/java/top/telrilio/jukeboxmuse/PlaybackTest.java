/*
 * Drives one shared Fabric game through the music screen, search, requests, playback, the tabs,
 * the lyrics HUD, commands and leaving. The tests run in @Order and build on each other: order 7
 * leaves one queue entry for order 8 to skip. Order 11 calls stop(), so it must stay last, and the
 * @AfterAll stop runs after it. Most steps send input with run or payloads with send, then wait on
 * ClientState fields.
 */
package top.telrilio.jukeboxmuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.telrilio.jukeboxmuse.Game.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import top.telrilio.jukeboxmuse.client.AudioPlayer;
import top.telrilio.jukeboxmuse.client.ClientState;
import top.telrilio.jukeboxmuse.client.CoverArt;
import top.telrilio.jukeboxmuse.common.LoginMethod;
import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.QueueEntry;
import top.telrilio.jukeboxmuse.common.Song;
import top.telrilio.jukeboxmuse.config.ClientSettings;
import top.telrilio.jukeboxmuse.network.MusePayloads;

/** Jobs 6 to 15 and 19: the screen, searching, requesting, playback, the tabs, the HUD, commands, leaving. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlaybackTest {

    @BeforeAll
    static void begin() throws Exception {
        start("fabric", false);
        // Kugou is never signed in here, so order 2 expects its tab to be inactive and labelled as
        // not signed in on the server.
        signIn(LoginMethod.NETEASE);
        signIn(LoginMethod.QQ);
    }

    @AfterAll
    static void end() {
        stop();
    }

    /**
     * Sends the request payload straight from the client, without the screen's click path.
     */
    private static void request(Song song) {
        send(new MusePayloads.RequestSongC2S(song));
    }

    @Test
    @Order(1)
    void keyKOpensTheScreenAndTabsSwitchByClick() {
        // K toggles the screen: the first press opens it on the tab with the skip button, and the
        // second press closes it.
        run("key K");
        assertTrue(screen().contains("label=\"切歌\""));
        run("key K");
        assertTrue(screen().startsWith("screen none"));
        run("key K");
        // The tabs sit at y=15: x=56 is now playing, x=83 is search and x=110 is the queue, as
        // orders 5 and 7 also use.
        run("click 83 15");
        assertTrue(screen().contains("widget EditBox"));
        run("key ESCAPE");
        assertTrue(screen().startsWith("screen none"));
    }

    @Test
    @Order(2)
    void searchTabSearchesPagesAndExplains() {
        run("key K");
        String tab = screen();
        assertTrue(tab.contains("label=\"酷狗音乐（服务器未登录）\" active=false"), tab);
        run("type 晴空");
        run("key RETURN");
        until(() -> ClientState.searchResults.size() == 1);
        assertTrue(screen().contains("widget SongRow x=52 y=74 w=306 h=20 label=\"晴空之下 - 林雨桐\""));
        // (343, 223) is the next-page button and (75, 223) the previous one; page 2 of a
        // one-result search is empty.
        run("click 343 223");
        until(() -> ClientState.searchPage == 2);
        assertTrue(screen().contains("\"没有搜到结果\""));
        run("click 75 223");
        until(() -> ClientState.searchPage == 1 && ClientState.searchResults.size() == 1);

        // A blank keyword sends nothing; a platform the server has not signed in is explained.
        run("key BACKSPACE");
        // Two backspaces empty the two-character keyword, so RETURN must not start a search.
        run("key BACKSPACE");
        run("key RETURN");
        assertFalse(client(() -> ClientState.searching));
        // The blank NetEase search goes first, and the Kugou search then answers with the
        // server-not-signed-in error. The wait below only looks for that error and checks that the
        // client kept the Kugou keyword.
        send(new MusePayloads.SearchC2S(Platform.NETEASE, "  ", 1));
        send(new MusePayloads.SearchC2S(Platform.KUGOU, "红砖", 1));
        until(() -> ClientState.searchError.equals("服务器还没有登录酷狗音乐账号，请联系管理员"));
        assertEquals("红砖", client(() -> ClientState.searchKeyword));

        // Seven results fill the six rows and one more: the wheel moves the list by a row.
        send(new MusePayloads.SearchC2S(Platform.QQ, "远行", 1));
        until(() -> ClientState.searchResults.size() == 7);
        String second = client(() -> ClientState.searchResults.get(1).title());
        // Six rows are visible, so one notch down puts result index 1 in the top row at y=74.
        run("scroll 200 120 -1");
        assertTrue(screen().contains("widget SongRow x=52 y=74 w=306 h=20 label=\"" + second + "\""));
    }

    @Test
    @Order(3)
    void clickingAResultRequestsAndPlaysIt() throws Exception {
        // (150, 84) lies inside the first result row (x 52 to 358, y 74 to 94), so the click
        // requests that song.
        find(Platform.NETEASE, "晴空");
        run("click 150 84");
        saw("[chat Dev] [点歌] Dev 点了《晴空之下 - 林雨桐》（网易云音乐）");
        saw("[chat Dev] [点歌] 正在播放《晴空之下 - 林雨桐》（Dev 点的）");
        saw("[action bar] 晴空之下 - 林雨桐");
        // Waits for 1.5 s of playback so the output file holds audible samples before it is
        // measured; 0.05 of full scale counts as sound.
        until(() -> AudioPlayer.positionMs() > 1_500);
        Path wav = Path.of("audio.wav");
        assertTrue(loudest(wav, 0) > 0.05, "the tone reached OpenAL's output");
        // Muted, the same song goes on in silence.
        client(() -> {
            ClientSettings.get().setMuted(true);
            return null;
        });
        // The 200 ms pause lets audio queued before muting drain before the file size marks the
        // start of the silent part. The next 500 ms must then stay below 0.001.
        sleep(200);
        long mutedAt = Files.size(wav);
        sleep(500);
        assertTrue(loudest(wav, mutedAt) < 0.001, "muted output is silent");
        client(() -> {
            ClientSettings.get().setMuted(false);
            return null;
        });
        run("key ESCAPE");
    }

    @Test
    @Order(4)
    void aLateJoinerStartsMidSongAndAnUnplayableSongIsSkipped() {
        // A client that asks again (as one that joins late does) gets the elapsed time and starts there.
        client(() -> {
            // Stopping the local player makes positionMs negative, so the wait below ends only
            // when the reply to Hello restarts playback.
            AudioPlayer.stop();
            return null;
        });
        send(MusePayloads.HelloC2S.INSTANCE);
        until(() -> AudioPlayer.positionMs() >= 0);
        // The lag is wall time minus the server's start time minus the local position. For
        // example, started 2,000 ms ago and at position 1,700 gives 300, which is within the
        // one-second bound.
        long behind = client(() -> System.currentTimeMillis() - ClientState.startedAtMs - AudioPlayer.positionMs());
        assertTrue(Math.abs(behind) < 1_000, "resumed " + behind + " ms away from the server's time");

        // Skipped to it early, the song before it still plays until the stop reaches the client.
        request(find(Platform.NETEASE, "月光"));
        run("/muse skip");
        saw("[点歌] 《月光协奏曲 - 周星野》无法播放：只能试听片段（需要黑胶 VIP），已跳过");
        // The unplayable song is skipped and nothing else is queued, so nothing plays and the
        // player's position drops below zero.
        until(() -> ClientState.nowPlaying == null);
        assertTrue(client(() -> AudioPlayer.positionMs() < 0));
    }

    @Test
    @Order(5)
    void nowPlayingTabShowsTheSongCoverAndLyrics() {
        Song song = find(Platform.NETEASE, "Morning");
        request(song);
        // Waits for both the play message and the cover texture, so the tab is drawn with its
        // cover loaded.
        until(() -> ClientState.nowPlaying != null && CoverArt.texture(song.coverUrl()) != null);
        run("key K");
        run("click 56 15");
        String tab = screen();
        // The texts checked are the title, a subtitle line, the requester and platform line, a
        // lyric with its translation, and the end of the time label.
        for (String text : new String[] {"\"Morning Tide\"", "\"Harbor Lights · Blue Hours\"", "\"Dev 点播 · 网易云音乐\"",
                "\"Morning tide is rolling in\"", "\"清晨的潮水涌来\"", "/ 0:04\""}) {
            assertTrue(tab.contains(text), text + " in\n" + tab);
        }
    }

    @Test
    @Order(6)
    void lyricsHudShowsOnlyOnTheGameScreen() {
        Song song = find(Platform.QQ, "风的回声");
        request(song);
        // Waits until this song is the one playing, not the one from order 5.
        until(() -> ClientState.nowPlaying != null && ClientState.nowPlaying.song().sameTrack(song));
        run("key ESCAPE");
        run("key K");
        run("click 83 15");
        // The HUD lyric must be absent while the music screen is open and appear once it closes;
        // hiding the game HUD must then hide it too.
        String search = screen();
        assertFalse(search.contains("\"听见风的回声\""), search);
        run("key ESCAPE");
        assertTrue(screen().contains("\"听见风的回声\""));
        client(() -> {
            host.client().gui.hud.setHidden(true);
            return null;
        });
        // The short wait gives the client time to redraw with the HUD hidden before the dump.
        run("wait 0.1");
        assertFalse(screen().contains("\"听见风的回声\""));
        client(() -> {
            host.client().gui.hud.setHidden(false);
            return null;
        });
    }

    @Test
    @Order(7)
    void queueTabListsEntriesScrollsAndRemovesThem() {
        // Nine requests in all: seven QQ songs and two NetEase ones.
        List<Song> songs = new ArrayList<>();
        for (String keyword : new String[] {"Paper", "雨后", "路上", "夜风", "海岸", "晨光", "归途"}) {
            songs.add(find(Platform.QQ, keyword));
        }
        songs.add(find(Platform.NETEASE, "晴空"));
        songs.add(find(Platform.NETEASE, "Morning"));
        songs.forEach(PlaybackTest::request);
        // Eight wait once the song playing now hands over to the first of them.
        until(() -> ClientState.queue.size() == 8);
        run("key K");
        run("click 110 15");
        List<QueueEntry> queue = client(() -> ClientState.queue);
        String tab = screen();
        // The header must carry the live queue size and 约 1 分钟 as the total time.
        assertTrue(tab.contains("\"队列 · 共 " + queue.size() + " 首，约 1 分钟\""), tab);
        assertTrue(tab.contains("\"1. " + queue.get(0).song().title() + "\""), tab);
        // Seven rows show at a time; the wheel moves the list by one.
        run("scroll 200 120 -1");
        assertTrue(screen().contains("\"2. " + queue.get(1).song().title() + "\""));
        // (348, 80) falls in the top visible row, which after the scroll holds entry 1; the
        // assertion below proves that entry is the one removed.
        run("click 348 80");
        until(() -> ClientState.queue.size() < queue.size());
        assertFalse(client(() -> ClientState.queue.contains(queue.get(1))), "the row clicked is the one removed");
        run("key ESCAPE");
        // Leave one entry for the next test.
        for (int left = queue.size() - 1; left > 1; left--) {
            // RemoveC2S takes a queue index, and each pass removes the last one and waits for the
            // list to shrink. With 8 entries before the click and 7 after, left runs from 7 down
            // to 2 and sends indexes 6 to 1, leaving one entry.
            int size = left - 1;
            send(new MusePayloads.RemoveC2S(size));
            until(() -> ClientState.queue.size() <= size);
        }
    }

    @Test
    @Order(8)
    void skipIsForTheRequesterAndManagers() {
        // Bob did not request the song now playing, so his skip is refused while Dev's is
        // accepted.
        until(() -> ClientState.nowPlaying != null);
        String title = client(() -> ClientState.nowPlaying.song().title());
        run("as Bob /muse skip");
        saw("[cmd Bob error] 只有管理员或点歌的人可以切歌");
        run("/muse skip");
        saw("[chat Dev] [点歌] Dev 切掉了《" + title + "》");
        // Only one entry was left, so after this skip nothing plays and a third skip reports that
        // no song is playing.
        until(() -> ClientState.nowPlaying == null && ClientState.queue.isEmpty());
        run("/muse skip");
        saw("[cmd Dev error] 现在没有在放歌");
    }

    @Test
    @Order(9)
    void clearIsForGameMastersAndStopsEveryClient() {
        // Two requests give one song playing and one queued, so clear has something to empty in
        // both.
        request(find(Platform.QQ, "Paper"));
        request(find(Platform.QQ, "雨后"));
        until(() -> ClientState.nowPlaying != null && ClientState.queue.size() == 1);
        run("/muse clear");
        // Before op, Dev's /muse clear is reported as an unknown command, so the command is not
        // offered without operator rights.
        saw("[cmd Dev error] 未知或不完整的命令：muse clear");
        run("op Dev");
        run("/muse clear");
        saw("[chat Dev] [点歌] Dev 清空了点歌队列");
        until(() -> ClientState.nowPlaying == null && ClientState.queue.isEmpty());
        assertTrue(client(() -> AudioPlayer.positionMs() < 0));
    }

    @Test
    @Order(10)
    void debugListsThePlatformsFirstResults() {
        // The debug command searches the given platform and lists each result as title - artist |
        // duration | id.
        run("/muse debug netease 晴空");
        saw("[cmd Dev] 搜索到 1 首（原始响应已写入日志）");
        saw("[cmd Dev]  - 晴空之下 - 林雨桐 | 5s | id=1901001");
    }

    @Test
    @Order(11)
    void leavingStopsTheMusicAndClearsTheClient() {
        // Starts a QQ song so that stop() happens while audio is playing.
        request(find(Platform.QQ, "风的回声"));
        until(() -> AudioPlayer.positionMs() > 0);
        // After stop() the assertions read the client statics directly and expect them cleared.
        stop();
        assertNull(ClientState.nowPlaying);
        assertTrue(ClientState.accounts.isEmpty() && ClientState.queue.isEmpty());
        // -1 is the position with nothing loaded, where orders 4 and 9 only required a negative
        // value.
        assertEquals(-1, AudioPlayer.positionMs());
    }

    /**
     * The loudest sample, from 0 to 1, after byte {@code from} of the WAV file that OpenAL Soft's wave writer makes
     * (16-bit or float).
     */
    private static double loudest(Path wav, long from) throws Exception {
        // Reads the whole file on each call. The bit depth comes from the header field at byte 34,
        // and the samples begin 8 bytes past the "data" tag found in the first 200 bytes.
        byte[] bytes = Files.readAllBytes(wav);
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int bits = b.getShort(34), data = new String(bytes, 0, 200, StandardCharsets.ISO_8859_1).indexOf("data") + 8;
        double max = 0;
        // The start is moved back from the data start to the nearest multiple of 8, but never
        // before data. For example, data=44 and from=1000 give (1000-44)%8=4, so reading starts at
        // 996. The i+4 bound keeps a 4-byte read inside the buffer.
        for (long i = Math.max(data, from - (from - data) % 8); i + 4 <= b.limit(); i += bits / 8) {
            // Floats are taken as already in -1 to 1, while 16-bit samples are divided by 32768,
            // so -32768 gives exactly 1.
            max = Math.max(max, Math.abs(bits == 32 ? b.getFloat((int) i) : b.getShort((int) i) / 32768.0));
        }
        return max;
    }
}
