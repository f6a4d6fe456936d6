/*
 * Runs the server side of song requests. Players search a platform and queue songs; entries are
 * played one at a time by fetching a stream URL and lyric, then Play, Stop, Queue and account
 * payloads go out to clients. Every provider call goes through runOn, which runs it on that
 * platform's single-thread executor (login calls use a shared pool) and posts the outcome back
 * with server.execute. tick must be called regularly: it moves on when a song has run its length
 * plus two seconds, times out or polls the one active QR login, and starts the daily cookie
 * refresh per platform. start creates the instance that get returns, and stop shuts the executors
 * down and clears it.
 */
package top.telrilio.jukeboxmuse.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import top.telrilio.jukeboxmuse.JukeboxMuse;
import top.telrilio.jukeboxmuse.common.LoginMethod;
import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.QueueEntry;
import top.telrilio.jukeboxmuse.common.Song;
import top.telrilio.jukeboxmuse.config.ServerSettings;
import top.telrilio.jukeboxmuse.kugou.KugouProvider;
import top.telrilio.jukeboxmuse.music.MusicException;
import top.telrilio.jukeboxmuse.music.MusicProvider;
import top.telrilio.jukeboxmuse.netease.NeteaseApi;
import top.telrilio.jukeboxmuse.network.MusePayloads;
import top.telrilio.jukeboxmuse.platform.LoaderServices;
import top.telrilio.jukeboxmuse.qqmusic.QqMusicApi;

/** 服务端核心：维护点歌队列、播放状态、登录流程，并负责与播放端通信。 */
public final class MusicService {

    /**
     * How long a cached search page is reused: 120 000 ms, or two minutes. It is also the age
     * beyond which entries are pruned after each successful search.
     */
    private static final long SEARCH_CACHE_MS = 120_000;
    /** cookie 保活间隔。 */
    private static final long REFRESH_INTERVAL_MS = 86_400_000;
    /** 刷新失败后的重试间隔。 */
    private static final long REFRESH_RETRY_MS = 3_600_000;
    /** 风控等需要人工介入的错误 —— 暂停对应平台的调用，不再反复撞墙。 */
    private static final long RISK_BACKOFF_MS = 600_000;
    /**
     * Fallback length of 240 000 ms (four minutes), used by tick when a song reports no positive
     * duration.
     */
    private static final long DEFAULT_DURATION_MS = 240_000;
    /** 二维码 2 分钟后作废。 */
    private static final long QR_TIMEOUT_MS = 120_000;
    /**
     * Gap between QR status checks. The next check is only scheduled after the previous one has
     * returned.
     */
    private static final long QR_POLL_MS = 2_000;
    /**
     * Consecutive failed checks that end the QR flow. Any successful check resets the count, so
     * the third failure in a row ends it.
     */
    private static final int QR_MAX_ERRORS = 3;
    /**
     * Number of songs asked for per search page.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Set by start and cleared by stop; get returns null outside that window.
     */
    private static MusicService instance;

    /**
     * Fetch time in epoch milliseconds plus the songs of that page, compared against
     * SEARCH_CACHE_MS.
     */
    private record CachedSearch(long time, List<Song> songs) {}

    /**
     * Stream URL and lyric for one entry, built together on the worker and handed back as one
     * value.
     */
    private record Resolved(String url, MusicProvider.LyricText lyric) {}

    /**
     * Work run on a worker thread against the platform's provider. A thrown MusicException reaches
     * the callback as its error.
     */
    private interface Call<T> {
        T call(MusicProvider provider) throws MusicException;
    }

    /**
     * Runs on the server thread. When error is non-null, value is null.
     */
    private interface Result<T> {
        void accept(T value, MusicException error);
    }

    private final MinecraftServer server;
    /**
     * One provider per platform. EnumMap iterates in Platform declaration order, which sets the
     * order of accounts in statusLine and the account payload.
     */
    private final Map<Platform, MusicProvider> providers = new EnumMap<>(Platform.class);
    private final Map<Platform, ExecutorService> workers = new EnumMap<>(Platform.class);
    /**
     * A cached pool, so QR fetches and checks never wait behind a slow search or URL lookup on a
     * platform's pipeline.
     */
    private final ExecutorService loginWorker = Executors.newCachedThreadPool(daemon("JukeboxMuse-Login"));

    /**
     * Pending entries in request order. The entry that is playing or being resolved is not in it.
     */
    private final Deque<QueueEntry> queue = new ArrayDeque<>();
    /**
     * Time of each player's last accepted request, used for the cooldown check.
     */
    private final Map<UUID, Long> lastRequest = new HashMap<>();

    /** 搜索缓存：短时间内相同的搜索不会重复请求平台。 */
    private final Map<String, CachedSearch> searchCache = new HashMap<>();

    /**
     * Entry now playing. It is null when idle and while the next entry is being resolved.
     */
    private QueueEntry current;
    private String currentUrl = ""; // 当前这首的直链，新玩家加入时要补发
    private MusicProvider.LyricText currentLyric = MusicProvider.LyricText.EMPTY;
    /**
     * Time at which current began. tick uses it to detect the end, and sendState uses it for the
     * offset given to late joiners.
     */
    private long startMs;
    /**
     * True from playNext until its result arrives or a clear; current is null during that time.
     */
    private boolean resolving;
    // 正在取直链的那一首；clear 把它置空，迟到的回调就自己作废。
    private QueueEntry resolvingEntry;

    // 自动刷新令牌：每个平台一把，卡在网络上时防重入。
    private final Set<Platform> refreshing = EnumSet.noneOf(Platform.class);
    /**
     * Earliest time a failed refresh may be retried, per platform.
     */
    private final Map<Platform, Long> nextRefreshMs = new EnumMap<>(Platform.class);
    // 风控期限：该平台要求安全验证时，暂停调用到这个时间点。
    private final Map<Platform, Long> blockedUntil = new EnumMap<>(Platform.class);

    // 各平台账号的状态文案。
    private final Map<Platform, String> loginState = new EnumMap<>(Platform.class);
    // 当前二维码对应的登录方式。一次只有一个二维码。
    private LoginMethod loginMethod;
    /**
     * Non-null only from a successful loginQr until endQr.
     */
    private MusicProvider.LoginQr qr;
    // 换码时递增，让旧的轮询回调自己作废；不然新的一次扫码会被迟到的旧响应覆盖掉。
    private int loginSeq;
    /**
     * When qr was obtained; tick ends the flow once 120 s have passed.
     */
    private long qrStartedMs;
    /**
     * Next time tick may call pollQr. It is Long.MAX_VALUE while a check is in flight.
     */
    private long qrNextPollMs;
    /**
     * Consecutive failed checks for the current QR code.
     */
    private int qrErrors;

    /**
     * Loads server settings before the providers so that later reads of ServerSettings.current()
     * see this file. Each provider reads its own config file, which decides the initial login
     * state.
     */
    private MusicService(MinecraftServer server) {
        this.server = server;
        Path dir = JukeboxMuse.configDir();
        ServerSettings.load(dir.resolve("server.json"));
        addProvider(new KugouProvider(dir.resolve("kugou.json")));
        addProvider(new NeteaseApi(dir.resolve("netease.json")));
        addProvider(new QqMusicApi(dir.resolve("qqmusic.json")));
    }

    /**
     * Registers the provider, gives it a dedicated single-thread executor and records its initial
     * account text.
     */
    private void addProvider(MusicProvider provider) {
        Platform platform = provider.platform();
        providers.put(platform, provider);
        // 每个平台串行流水线：搜索、播放、保活排着做，不会互相交叉。
        workers.put(platform, Executors.newSingleThreadExecutor(daemon("JukeboxMuse-" + platform.id())));
        loginState.put(platform, provider.isLoggedIn() ? "已登录" : "未登录");
    }

    /**
     * Daemon threads do not keep the JVM alive at shutdown. Every thread made by one factory
     * carries the same name.
     */
    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public static MusicService get() {
        return instance;
    }

    /** 当前服务器；服务未启动时为 null。 */
    public static MinecraftServer server() {
        MusicService service = instance;
        return service == null ? null : service.server;
    }

    /**
     * Builds a fresh service with an empty queue and no playback.
     */
    public static void start(MinecraftServer server) {
        instance = new MusicService(server);
    }

    /**
     * shutdownNow drops queued calls and interrupts running ones, so their callbacks may never
     * run.
     */
    public static void stop() {
        if (instance != null) {
            instance.workers.values().forEach(ExecutorService::shutdownNow);
            instance.loginWorker.shutdownNow();
            instance = null;
        }
    }

    // ---------------------------------------------------------------- workers

    /** 在 {@code platform} 自己的流水线上跑调用，结果投回主线程，风控在这里拦截。 */
    private <T> void async(Platform platform, Call<T> call, Result<T> result) {
        runOn(workers.get(platform), platform, call, result);
    }

    /** 在独立的登录线程池上跑，不排在平台流水线后面。 */
    private <T> void asyncLogin(Platform platform, Call<T> call, Result<T> result) {
        runOn(loginWorker, platform, call, result);
    }

    /**
     * The block check happens on the calling thread. A blocked platform fails at once and the
     * callback runs inline, not later. For example, a verification error at time T blocks calls
     * until T + 600 000 ms.
     */
    private <T> void runOn(ExecutorService executor, Platform platform, Call<T> call, Result<T> result) {
        if (System.currentTimeMillis() < blockedUntil.getOrDefault(platform, 0L)) {
            result.accept(null, new MusicException(platform.displayName() + "触发了风控，暂停调用，请几分钟后再试"));
            return;
        }
        MusicProvider provider = providers.get(platform);
        executor.execute(() -> {
            T value = null;
            MusicException error = null;
            try {
                // prepare runs before every call, inside the same try, so its failures reach the
                // callback like the call's own.
                provider.prepare();
                value = call.call(provider);
            } catch (MusicException e) {
                error = e;
            } catch (Exception e) {
                JukeboxMuse.LOGGER.error("{} call failed", platform.id(), e);
                error = new MusicException("内部错误: " + e);
            }
            // Copies into effectively final locals so the lambda posted to the server thread can
            // capture them.
            T v = value;
            MusicException err = error;
            // Callbacks, and the block set by a verification error, are applied on the server
            // thread.
            server.execute(() -> {
                if (err != null && err.verificationRequired()) {
                    blockedUntil.put(platform, System.currentTimeMillis() + RISK_BACKOFF_MS);
                    notifyManagers(Component.literal("[点歌] " + platform.displayName()
                            + "要求安全验证（风控），已暂停 10 分钟").withStyle(ChatFormatting.RED));
                }
                result.accept(v, err);
            });
        });
    }

    /**
     * Example: a song of 180 000 ms that started at startMs is replaced once now - startMs reaches
     * 182 000.
     */
    public void tick() {
        long now = System.currentTimeMillis();
        if (current != null && !resolving) {
            long duration = current.song().durationMs() > 0 ? current.song().durationMs() : DEFAULT_DURATION_MS;
            if (now - startMs >= duration + 2_000) {
                playNext();
            }
        }
        // The timeout is checked first, so a code older than two minutes is never polled again.
        if (qr != null && now - qrStartedMs > QR_TIMEOUT_MS) {
            endQr(qr.method().platform(), "二维码已超时，请重新扫码登录");
        } else if (qr != null && now >= qrNextPollMs) {
            pollQr();
        }
        for (MusicProvider provider : providers.values()) {
            maybeRefresh(provider, now);
        }
    }

    /** 每个平台同一时刻最多一个刷新请求在飞，而且每个平台都自己每天过问一次 cookie。 */
    private void maybeRefresh(MusicProvider provider, long now) {
        Platform platform = provider.platform();
        if (refreshing.contains(platform) || !provider.isLoggedIn()) {
            return;
        }
        if (now - provider.lastRefreshMs() < REFRESH_INTERVAL_MS) {
            return;
        }
        if (now < nextRefreshMs.getOrDefault(platform, 0L)) {
            return;
        }
        // Marked before submitting. On a blocked platform the callback runs inline and clears the
        // mark straight away.
        refreshing.add(platform);
        async(platform, p -> {
            p.refresh();
            return null;
        }, (v, err) -> {
            refreshing.remove(platform);
            if (err != null) {
                // 失败只记日志，过一段时间再重试。
                nextRefreshMs.put(platform, System.currentTimeMillis() + REFRESH_RETRY_MS);
                JukeboxMuse.LOGGER.warn("{} token refresh failed: {}", platform.id(), err.getMessage());
            } else {
                JukeboxMuse.LOGGER.info("{} token refreshed", platform.id());
                // Pushes account state to everyone so clients see any nickname or VIP change.
                syncAccounts();
            }
        });
    }

    // ---------------------------------------------------------------- search / queue

    public void search(ServerPlayer player, Platform platform, String keyword, int page) {
        // Blank keywords are ignored without a reply, and a page of zero or below becomes 1.
        String kw = keyword.trim();
        int pg = Math.max(1, page);
        if (kw.isEmpty()) {
            return;
        }
        // 没登录所选平台就直接告诉他，别让他对着永远搜不出歌的结果页干等。
        if (!providers.get(platform).isLoggedIn()) {
            reply(player, new MusePayloads.SearchResultS2C(platform, kw, pg, List.of(),
                    "服务器还没有登录" + platform.displayName() + "账号，请联系管理员"));
            return;
        }
        // NUL separators keep the platform, keyword and page apart, so different combinations
        // cannot join into the same key.
        String cacheKey = platform.id() + '\0' + kw + '\0' + pg;
        CachedSearch cached = searchCache.get(cacheKey);
        if (cached != null && System.currentTimeMillis() - cached.time() < SEARCH_CACHE_MS) {
            reply(player, new MusePayloads.SearchResultS2C(platform, kw, pg, cached.songs(), ""));
            return;
        }
        UUID id = player.getUUID();
        async(platform, p -> p.search(kw, pg, PAGE_SIZE), (songs, err) -> {
            if (err == null) {
                // Expired entries are pruned only on a successful fetch. Failed searches are never
                // cached.
                searchCache.values().removeIf(c -> System.currentTimeMillis() - c.time() > SEARCH_CACHE_MS);
                searchCache.put(cacheKey, new CachedSearch(System.currentTimeMillis(), songs));
            }
            // 搜的时候玩家可能已经下线，按 UUID 重新取玩家，不在就丢掉。
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) {
                reply(p, new MusePayloads.SearchResultS2C(platform, kw, pg,
                        err == null ? songs : List.of(), err == null ? "" : err.getMessage()));
            }
        });
    }

    /**
     * Checks run in this order: login, cooldown, per-player limit, total queue size, duplicate.
     * Managers bypass only the cooldown and the per-player limit.
     */
    public void request(ServerPlayer player, Song song) {
        String name = player.getScoreboardName();
        long now = System.currentTimeMillis();
        boolean manager = canManage(player);
        if (!providers.get(song.platform()).isLoggedIn()) {
            fail(player, "服务器还没有登录" + song.platform().displayName() + "账号");
            return;
        }
        Long last = lastRequest.get(player.getUUID());
        long cooldown = ServerSettings.current().cooldownSeconds() * 1_000L;
        if (last != null && now - last < cooldown && !manager) {
            // Rounds the remaining wait up. With a 30 s cooldown and a last request 12 500 ms ago:
            // 17 500 / 1000 = 17, plus 1, gives 18 seconds.
            long wait = (cooldown - (now - last)) / 1_000L + 1;
            fail(player, "点歌太快了，请 " + wait + " 秒后再试");
            return;
        }
        int maxQueued = ServerSettings.current().maxQueuedPerPlayer();
        // Counts by scoreboard name, because queue entries store the requester's name and not a
        // UUID.
        long mine = queue.stream().filter(e -> e.requester().equals(name)).count();
        if (mine >= maxQueued && !manager) {
            fail(player, "你已经点了 " + mine + " 首在排队，等播完再点吧");
            return;
        }
        if (queue.size() >= ServerSettings.current().maxQueueSize()) {
            fail(player, "队列已满");
            return;
        }
        // Duplicates are checked against the playing entry, the one being resolved and every
        // queued entry, using sameTrack.
        boolean duplicate = current != null && current.song().sameTrack(song)
                || resolvingEntry != null && resolvingEntry.song().sameTrack(song)
                || queue.stream().anyMatch(e -> e.song().sameTrack(song));
        if (duplicate) {
            fail(player, "这首歌已经在队列里了");
            return;
        }
        // The cooldown clock starts only for accepted requests.
        lastRequest.put(player.getUUID(), now);
        queue.addLast(new QueueEntry(song, name));
        broadcast(Component.literal("[点歌] " + name + " 点了《" + song.title() + "》（"
                + song.platform().displayName() + "）").withStyle(ChatFormatting.AQUA));
        syncQueue();
        // Starts playback only if nothing is playing or loading.
        if (current == null && !resolving) {
            playNext();
        }
    }

    /**
     * Allowed for managers, game masters and the player who requested the playing song.
     */
    public void skip(CommandSourceStack source) {
        if (current == null && !resolving) {
            source.sendFailure(Component.literal("现在没有在放歌"));
            return;
        }
        ServerPlayer player = source.getPlayer();
        boolean own = current != null && player != null && current.requester().equals(player.getScoreboardName());
        boolean manager = isGameMaster(source) || player != null && canManage(player);
        if (!own && !manager) {
            source.sendFailure(Component.literal("只有管理员或点歌的人可以切歌"));
            return;
        }
        // During resolving, current is null and there is nothing to skip yet, so the call ends
        // silently after the permission check.
        if (resolving) {
            return;
        }
        broadcast(Component.literal("[点歌] " + source.getTextName() + " 切掉了《" + current.song().title() + "》")
                .withStyle(ChatFormatting.GRAY));
        playNext();
    }

    /**
     * The index counts positions in queue order, as sent in QueueS2C.
     */
    public void remove(ServerPlayer player, int index) {
        if (index < 0 || index >= queue.size()) {
            return;
        }
        List<QueueEntry> snapshot = new ArrayList<>(queue);
        QueueEntry target = snapshot.get(index);
        if (!target.requester().equals(player.getScoreboardName()) && !canManage(player)) {
            fail(player, "只能删除自己点的歌");
            return;
        }
        // ArrayDeque has no positional removal, so the iterator walks to the index and removes
        // there.
        Iterator<QueueEntry> it = queue.iterator();
        for (int i = 0; it.hasNext(); i++) {
            it.next();
            if (i == index) {
                it.remove();
                break;
            }
        }
        syncQueue();
    }

    /**
     * Clearing resolvingEntry makes a pending playNext callback discard its result, so a cleared
     * queue never starts a late song.
     */
    public void clear(CommandSourceStack source) {
        queue.clear();
        current = null;
        currentUrl = "";
        resolving = false;
        resolvingEntry = null;
        LoaderServices.get().sendToAllPlayers(MusePayloads.StopS2C.INSTANCE);
        syncQueue();
        broadcast(Component.literal("[点歌] " + source.getTextName() + " 清空了点歌队列").withStyle(ChatFormatting.GRAY));
    }

    /**
     * current is cleared first, so tick and sendState see nothing playing while the next entry
     * resolves.
     */
    private void playNext() {
        QueueEntry next = queue.pollFirst();
        current = null;
        currentUrl = "";
        currentLyric = MusicProvider.LyricText.EMPTY;
        // An empty queue stops playback on every client.
        if (next == null) {
            LoaderServices.get().sendToAllPlayers(MusePayloads.StopS2C.INSTANCE);
            syncQueue();
            return;
        }
        resolving = true;
        resolvingEntry = next;
        syncQueue();
        // Quality is read when each song is resolved, so a settings change applies from the next
        // song.
        String quality = ServerSettings.current().quality();
        async(next.song().platform(), p -> {
            String url = p.songUrl(next.song(), quality);
            MusicProvider.LyricText lyric;
            try {
                lyric = p.lyric(next.song());
            } catch (MusicException e) {
                lyric = MusicProvider.LyricText.EMPTY; // 播放最重要，歌词没取到不能影响起播
            }
            return new Resolved(url, lyric);
        }, (res, err) -> {
            // Compares by identity, so a callback outlives a clear or a newer playNext only if its
            // entry is still the one being resolved.
            if (resolvingEntry != next) return; // 取直链时队列被清空了
            resolving = false;
            resolvingEntry = null;
            if (err != null) {
                broadcast(Component.literal("[点歌] 《" + next.song().title() + "》无法播放："
                        + err.getMessage() + "，已跳过").withStyle(ChatFormatting.YELLOW));
                // The failed entry is announced and skipped, moving on until an entry resolves or
                // the queue runs out.
                playNext();
                return;
            }
            current = next;
            currentUrl = res.url();
            currentLyric = res.lyric();
            startMs = System.currentTimeMillis();
            // Offset 0 means clients start at the beginning; late joiners get their offset from
            // sendState.
            LoaderServices.get().sendToAllPlayers(new MusePayloads.PlayS2C(current, currentUrl, 0,
                    currentLyric.lrc(), currentLyric.translation()));
            broadcast(Component.literal("[点歌] 正在播放《" + current.song().title() + "》（"
                    + current.requester() + " 点的）").withStyle(ChatFormatting.GREEN));
        });
    }

    private void syncQueue() {
        // List.copyOf makes an immutable snapshot, so later queue changes don't alter the payload.
        LoaderServices.get().sendToAllPlayers(new MusePayloads.QueueS2C(List.copyOf(queue)));
    }

    /**
     * Brings one player up to date: the queue, the song now playing with its elapsed time (45 000
     * if it started 45 s ago), and the accounts.
     */
    public void sendState(ServerPlayer player) {
        reply(player, new MusePayloads.QueueS2C(List.copyOf(queue)));
        if (current != null) {
            reply(player, new MusePayloads.PlayS2C(current, currentUrl,
                    System.currentTimeMillis() - startMs, currentLyric.lrc(), currentLyric.translation()));
        }
        reply(player, accountPayload(player));
    }

    // ---------------------------------------------------------------- permissions

    public boolean canManage(ServerPlayer player) {
        // True for game-master permission, or for the owner of a singleplayer world.
        return isGameMaster(player) || server.isSingleplayerOwner(player.nameAndId());
    }

    public static boolean isGameMaster(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public static boolean isGameMaster(ServerPlayer player) {
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    // ---------------------------------------------------------------- login

    public void loginStart(ServerPlayer player, LoginMethod method) {
        if (!canManage(player)) {
            fail(player, "只有管理员可以登录音乐账号");
            return;
        }
        if (method == loginMethod) {
            syncAccounts(); // 同一种方式重复请求：补发现有二维码
            return;
        }
        // 换了平台，旧平台的扫码作废。
        if (loginMethod != null && loginMethod.platform() != method.platform()) {
            loginState.put(loginMethod.platform(), "已取消扫码");
        }
        Platform platform = method.platform();
        int seq = ++loginSeq;
        loginMethod = method;
        qr = null;
        loginState.put(platform, "正在获取二维码...");
        syncAccounts();
        asyncLogin(platform, p -> p.loginQr(method), (code, err) -> {
            if (seq != loginSeq) {
                return; // 已有更新的登录流程，这个回调作废
            }
            if (err != null) {
                endQr(platform, "获取二维码失败：" + err.getMessage());
                return;
            }
            qr = code;
            qrStartedMs = System.currentTimeMillis();
            qrNextPollMs = qrStartedMs + QR_POLL_MS;
            qrErrors = 0;
            loginState.put(platform, method.scanHint());
            syncAccounts();
        });
    }

    /**
     * Captures the code and sequence number so that a callback belonging to a replaced or ended
     * flow ignores itself.
     */
    private void pollQr() {
        MusicProvider.LoginQr code = qr;
        int seq = loginSeq;
        Platform platform = code.method().platform();
        qrNextPollMs = Long.MAX_VALUE; // at most one check in flight
        asyncLogin(platform, p -> p.loginCheck(code), (status, err) -> {
            if (seq != loginSeq) {
                return;
            }
            if (err != null) {
                JukeboxMuse.LOGGER.warn("{} QR check failed: {}", platform.id(), err.getMessage());
                // Verification errors end the flow at once. Other errors end it on the third one
                // in a row.
                if (++qrErrors >= QR_MAX_ERRORS || err.verificationRequired()) {
                    endQr(platform, "登录失败：" + err.getMessage());
                    return;
                }
            } else {
                qrErrors = 0;
                switch (status) {
                    case EXPIRED -> {
                        endQr(platform, "二维码已过期，请重新扫码登录");
                        return;
                    }
                    case REFUSED -> {
                        endQr(platform, "已在手机上取消登录");
                        return;
                    }
                    case SUCCESS -> {
                        // The nickname is read from the provider after the successful check.
                        String nickname = providers.get(platform).nickname();
                        endQr(platform, "登录成功：" + nickname);
                        notifyManagers(Component.literal("[点歌] " + platform.displayName()
                                + "账号登录成功：" + nickname).withStyle(ChatFormatting.GREEN));
                        return;
                    }
                    case SCANNED -> {
                        loginState.put(platform, "已扫码，请在手机上确认登录");
                        syncAccounts();
                    }
                    default -> {
                    }
                }
            }
            // Reached after an error below the limit, or after a still-waiting or scanned status,
            // and schedules the next check.
            qrNextPollMs = System.currentTimeMillis() + QR_POLL_MS;
        });
    }

    /** 结束扫码，记录最终状态并同步给所有玩家。 */
    private void endQr(Platform platform, String state) {
        loginSeq++;
        loginMethod = null;
        qr = null;
        loginState.put(platform, state);
        syncAccounts();
    }

    /**
     * Only managers may log out. A QR flow in progress is left untouched.
     */
    public void logout(ServerPlayer player, Platform platform) {
        if (!canManage(player)) {
            fail(player, "只有管理员可以退出音乐账号");
            return;
        }
        providers.get(platform).logout();
        loginState.put(platform, "已退出登录");
        syncAccounts();
        player.sendSystemMessage(Component.literal("[点歌] 已退出" + platform.displayName() + "账号"));
    }

    /**
     * Example shape: each platform's account, then playing, loading or idle, then the queue
     * length.
     */
    public String statusLine() {
        List<String> accounts = new ArrayList<>();
        for (MusicProvider p : providers.values()) {
            accounts.add(p.platform().displayName() + "："
                    + (p.isLoggedIn() ? "已登录 " + p.nickname() + (p.vip() ? "（VIP）" : "") : "未登录"));
        }
        String now = current != null ? "正在播放《" + current.song().title() + "》"
                : resolving ? "正在加载下一首" : "空闲";
        return String.join("，", accounts) + "；" + now + "；排队 " + queue.size() + " 首";
    }

    /** 调试用：搜索一个词，把结果逐条发给命令来源。 */
    public void debugSearch(CommandSourceStack source, Platform platform, String keyword) {
        async(platform, p -> p.search(keyword, 1, 5), (songs, err) -> {
            if (err != null) {
                source.sendFailure(Component.literal("搜索失败：" + err.getMessage()));
                return;
            }
            source.sendSuccess(() -> Component.literal("搜索到 " + songs.size() + " 首（原始响应已写入日志）"), false);
            for (Song s : songs) {
                source.sendSuccess(() -> Component.literal(" - " + s.title() + " | " + s.durationMs() / 1000 + "s | id=" + s.id() + (s.vip() ? " | VIP" : "")), false);
            }
        });
    }

    // ---------------------------------------------------------------- payload builders

    private MusePayloads.AccountS2C accountPayload(ServerPlayer player) {
        boolean manager = canManage(player);
        List<MusePayloads.AccountInfo> accounts = new ArrayList<>();
        for (MusicProvider p : providers.values()) {
            Platform platform = p.platform();
            String qrContent = manager && qr != null && qr.method().platform() == platform ? qr.content() : "";
            accounts.add(new MusePayloads.AccountInfo(platform, p.isLoggedIn(), p.nickname(), p.vip(),
                    qrContent, manager ? loginState.get(platform) : ""));
        }
        return new MusePayloads.AccountS2C(manager, accounts);
    }

    /**
     * Built once per player, because what the payload contains depends on whether that player can
     * manage.
     */
    private void syncAccounts() {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            reply(p, accountPayload(p));
        }
    }

    private static void reply(ServerPlayer player, MusePayloads.Payload payload) {
        LoaderServices.get().sendToPlayer(player, payload);
    }

    private static void fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal("[点歌] " + message).withStyle(ChatFormatting.RED));
    }

    private void broadcast(Component message) {
        // false sends the message as normal chat, not to the action bar.
        server.getPlayerList().broadcastSystemMessage(message, false);
    }

    /**
     * Managers who are online get the message in chat, and it is always written to the log.
     */
    private void notifyManagers(Component message) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (canManage(p)) {
                p.sendSystemMessage(message);
            }
        }
        // 同时写进日志。
        JukeboxMuse.LOGGER.info(message.getString());
    }
}
