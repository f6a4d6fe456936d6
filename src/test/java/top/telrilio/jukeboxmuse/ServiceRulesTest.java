/*
 * Runs one Fabric game with a server.json of a 1 s cooldown, one queued song per player and a
 * queue of three, signed in to NetEase and QQ. Payloads go to PacketHandlers on the server thread
 * as if from a named player, so the limits apply per sender. The orders run 1, 2, 3 although the
 * methods appear as 1, 3, 2, so the risk test runs last. The token refresh is tested by stopping
 * MusicService, editing kugou.json, starting it again and reading a private map by reflection.
 */
package top.telrilio.jukeboxmuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.telrilio.jukeboxmuse.Game.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import top.telrilio.jukeboxmuse.client.ClientState;
import top.telrilio.jukeboxmuse.common.LoginMethod;
import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.Song;
import top.telrilio.jukeboxmuse.network.MusePayloads;
import top.telrilio.jukeboxmuse.network.PacketHandlers;
import top.telrilio.jukeboxmuse.server.MusicService;

/** The rules MusicService keeps (jobs 11, 17 and 18): request limits, removal, skip rights, cache, refresh, risk. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceRulesTest {

    @BeforeAll
    static void begin() throws Exception {
        // Writes the config into dir before start(), so these limits hold from the first request.
        dir = Files.createTempDirectory("game");
        Files.createDirectories(dir.resolve("config/jukeboxmuse"));
        Files.writeString(dir.resolve("config/jukeboxmuse/server.json"),
                "{\"cooldownSeconds\": 1, \"maxQueuedPerPlayer\": 1, \"maxQueueSize\": 3}");
        start("fabric", false);
        signIn(LoginMethod.NETEASE);
        signIn(LoginMethod.QQ);
        run("as Bob /muse status");
        run("as Carol /muse status");
    }

    @AfterAll
    static void end() {
        stop();
    }

    /** A payload from a player, handled as the network hands it to the mod. */
    private static void from(String name, MusePayloads.Payload payload) {
        // Looks the player up by name on the server thread; the name must belong to a connected
        // player.
        server(() -> {
            PacketHandlers.handle(payload, host.server().getPlayerList().getPlayerByName(name));
            return null;
        });
    }

    private static void request(String name, Song song) {
        from(name, new MusePayloads.RequestSongC2S(song));
    }

    @Test
    @Order(1)
    void requestsRemovalAndSkipFollowTheLimits() {
        Song a = find(Platform.NETEASE, "晴空"), b = find(Platform.NETEASE, "Morning"), c = find(Platform.QQ, "风的回声"),
                d = find(Platform.QQ, "Paper"), e = find(Platform.QQ, "雨后");
        // Bob's first request plays a at once, and b inside 1 s hits the cooldown. After the
        // cooldown b queues, then c is refused because b already fills his one queued slot.
        request("Bob", a);
        request("Bob", b);
        saw("[chat Bob] [点歌] 点歌太快了，请 1 秒后再试");
        sleep(1_100);
        request("Bob", b);
        sleep(1_100);
        request("Bob", c);
        saw("[chat Bob] [点歌] 你已经点了 1 首在排队，等播完再点吧");
        // Carol asking for b, which is already queued, is refused as a duplicate.
        request("Carol", b);
        saw("[chat Carol] [点歌] 这首歌已经在队列里了");
        // Managers skip the cooldown and the per-player cap, but not the queue size.
        request("Dev", c);
        // Dev queues c and d, making the queue b, c, d; e is then refused because three is the
        // cap.
        request("Dev", d);
        request("Dev", e);
        saw("[chat Dev] [点歌] 队列已满");
        // The status line ends with the queued count, 3 here.
        assertTrue(server(() -> MusicService.get().statusLine()).endsWith("排队 3 首"));

        // Index 0 is Bob's b, so Carol may not remove it but Dev may, which leaves c and d.
        from("Carol", new MusePayloads.RemoveC2S(0));
        saw("[chat Carol] [点歌] 只能删除自己点的歌");
        from("Dev", new MusePayloads.RemoveC2S(0));
        until(() -> ClientState.queue.size() == 2);

        // Bob requested a, the song still playing, so his skip is allowed.
        run("as Bob /muse skip");
        saw("[chat Bob] [点歌] Bob 切掉了《晴空之下 - 林雨桐》");
    }

    @Test
    @Order(3)
    void searchesAreCachedAndRiskControlPausesThePlatform() {
        // The first search fills the cache. With risk on, the same keyword still answers, while a
        // new keyword fails with the verification error and pauses NetEase for ten minutes.
        find(Platform.NETEASE, "Morning");
        run("risk netease on");
        try {
            client(() -> ClientState.searchKeyword = "");
            assertEquals("Morning Tide", find(Platform.NETEASE, "Morning").name());
            send(new MusePayloads.SearchC2S(Platform.NETEASE, "月光", 1));
            until(() -> ClientState.searchError.equals("网易云触发了安全验证（风控），请稍后再试"));
            saw("[chat Dev] [点歌] 网易云音乐要求安全验证（风控），已暂停 10 分钟");
        } finally {
            run("risk netease off");
        }
        // With risk turned off the pause still holds, and a new search gets the paused message.
        send(new MusePayloads.SearchC2S(Platform.NETEASE, "夏日", 1));
        until(() -> ClientState.searchError.equals("网易云音乐触发了风控，暂停调用，请几分钟后再试"));
    }

    @Test
    @Order(2)
    void tokensAreRefreshedDailyAndRetriedAfterAnHour() throws Exception {
        // Signs in to Kugou first so that kugou.json exists to edit.
        signIn(LoginMethod.KUGOU);
        Path file = dir.resolve("config/jukeboxmuse/kugou.json");
        // A lastRefreshMs of 0 makes the account due, so restarting runs the daily refresh, which
        // writes a new time into the file; the loop polls for up to 20 s.
        restartWith(file, "lastRefreshMs", 0);
        long deadline = System.currentTimeMillis() + 20_000;
        while (read(file).get("lastRefreshMs").getAsLong() == 0 && System.currentTimeMillis() < deadline) {
            sleep(100);
        }
        assertTrue(read(file).get("lastRefreshMs").getAsLong() > 0, "the daily refresh ran");

        // A refresh the platform refuses is tried again an hour later.
        restartWith(file, "token", "stale");
        // With a stale token the platform refuses the refresh, and the next try must land at least
        // 3,500,000 ms (58 min 20 s) past now, close to an hour.
        long now = System.currentTimeMillis();
        // A missing map entry reads as 0, so the wait keeps polling until one is set.
        until(() -> server(() -> retryAt().getOrDefault(Platform.KUGOU, 0L)) > now + 3_500_000);
    }

    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /** Stops the service, changes one field of a saved account (and makes it a day old), and starts it again. */
    private static void restartWith(Path file, String key, Object value) throws Exception {
        server(() -> {
            // The service is stopped first, so it is not running while the file is rewritten.
            MusicService.stop();
            return null;
        });
        JsonObject account = read(file);
        // Every value is written as a string, so passing lastRefreshMs here gives "0", and the
        // next line sets it back to the number 0 in every case.
        account.addProperty(key, String.valueOf(value));
        account.addProperty("lastRefreshMs", 0);
        Files.writeString(file, account.toString());
        server(() -> {
            MusicService.start(host.server());
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<Platform, Long> retryAt() {
        try {
            // Reads MusicService's private nextRefreshMs field by name; renaming that field turns
            // this into an AssertionError.
            Field field = MusicService.class.getDeclaredField("nextRefreshMs");
            field.setAccessible(true);
            return (Map<Platform, Long>) field.get(MusicService.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
