package top.telrilio.jukeboxmuse.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.QueueEntry;
import top.telrilio.jukeboxmuse.common.Song;
import top.telrilio.jukeboxmuse.lyrics.Lyrics;
import top.telrilio.jukeboxmuse.network.MusePayloads;

/** 当前服务器状态在客户端的缓存。 */
public final class ClientState {
    private ClientState() {}

    // 搜索
    public static Platform searchPlatform = Platform.KUGOU;
    public static String searchKeyword = "";
    public static int searchPage = 1;
    public static List<Song> searchResults = List.of();
    public static String searchError = "";
    public static boolean searching;

    // 队列
    public static List<QueueEntry> queue = List.of();

    // 正在播放
    public static QueueEntry nowPlaying;
    public static Lyrics lyrics = Lyrics.EMPTY;
    /** 基于 {@link System#currentTimeMillis()} */
    public static long startedAtMs;

    /** 当前估计的播放位置（毫秒）；未播放时为 0。 */
    public static long positionMs() {
        if (nowPlaying == null) {
            return 0;
        }
        // 优先使用音频线程报告的位置，否则按开始时间估算。
        long audio = AudioPlayer.positionMs();
        // Uses the wall-clock estimate while the audio thread reports -1 (not started, still
        // buffering or ended).
        return audio >= 0 ? audio : System.currentTimeMillis() - startedAtMs;
    }

    /**
     * 结果列表中的曲目状态。PENDING 表示已请求点歌、但尚未收到服务器的队列更新。
     */
    public enum TrackState { NONE, PENDING, QUEUED, PLAYING }

    /**
     * A pick shows as PENDING for at most 4 s. With no queue update in that time, it falls back to
     * NONE.
     */
    private static final long PENDING_MS = 4000;
    private static final Map<String, Long> pending = new HashMap<>();

    public static void markPending(Song song) {
        pending.put(key(song), System.currentTimeMillis());
    }

    public static void clearPending() {
        pending.clear();
    }

    public static TrackState trackState(Song song) {
        // Checked in priority order: PLAYING, then QUEUED, then PENDING.
        if (nowPlaying != null && nowPlaying.song().sameTrack(song)) {
            return TrackState.PLAYING;
        }
        for (QueueEntry e : queue) {
            if (e.song().sameTrack(song)) {
                return TrackState.QUEUED;
            }
        }
        Long since = pending.get(key(song));
        return since != null && System.currentTimeMillis() - since < PENDING_MS
                ? TrackState.PENDING : TrackState.NONE;
    }

    private static String key(Song song) {
        // The platform id plus the lower-cased song id, so ids that differ only in case share one
        // pending entry.
        return song.platform().id() + ":" + song.id().toLowerCase();
    }

    // 帐号
    public static boolean canManage;
    public static Map<Platform, MusePayloads.AccountInfo> accounts = Map.of();

    public static MusePayloads.AccountInfo account(Platform platform) {
        MusePayloads.AccountInfo a = accounts.get(platform);
        // Platforms without account data get a logged-out placeholder, so this never returns null.
        return a != null ? a : new MusePayloads.AccountInfo(platform, false, "", false, "", "");
    }

    public static boolean loggedIn(Platform platform) {
        return account(platform).loggedIn();
    }

    public static boolean anyLoggedIn() {
        return accounts.values().stream().anyMatch(MusePayloads.AccountInfo::loggedIn);
    }

    /** 断开连接时清除一切。 */
    public static void reset() {
        // startedAtMs is left as is; positionMs() ignores it while nowPlaying is null.
        searchPlatform = Platform.KUGOU;
        searchKeyword = "";
        searchPage = 1;
        searchResults = List.of();
        searchError = "";
        searching = false;
        queue = List.of();
        nowPlaying = null;
        lyrics = Lyrics.EMPTY;
        canManage = false;
        accounts = Map.of();
        pending.clear();
    }
}
