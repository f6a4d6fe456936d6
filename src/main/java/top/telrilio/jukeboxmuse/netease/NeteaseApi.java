/*
 * Talks to the Netease music service as a MusicProvider. Each call builds a JSON body and hands it
 * to eapi. eapi adds a client header block, encrypts the body and posts it, sending the same
 * header values as cookies; the reply is then unwrapped by check. QR login is loginQr followed by
 * repeated loginCheck calls until a final status. On success the session cookies are stored and
 * refresh is tried to fill in the user details. Account fields are written under the account's own
 * lock and saved at once, so that one instance is shared state for every request.
 */
package top.telrilio.jukeboxmuse.netease;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import top.telrilio.jukeboxmuse.common.LoginMethod;
import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.Song;
import top.telrilio.jukeboxmuse.music.Http;
import top.telrilio.jukeboxmuse.music.Json;
import top.telrilio.jukeboxmuse.music.MusicException;
import top.telrilio.jukeboxmuse.music.MusicProvider;

/**
 * 网易云音乐的 {@link MusicProvider} 实现。请求伪装成网易云桌面客户端（PC UA +
 * deviceId + MUSIC_U cookie），并用 eapi 加密参数体。
 */
public final class NeteaseApi implements MusicProvider {

    private static final String DOMAIN = "https://interface.music.163.com";
    /**
     * Shared by the appver header and the end of USER_AGENT, so the two stay consistent.
     */
    private static final String APPVER = "3.1.17.204416";
    private static final String OSVER = "Microsoft-Windows-10-Professional-build-19045-64bit";
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Safari/537.36 Chrome/91.0.4472.164 NeteaseMusicDesktop/" + APPVER;

    /**
     * Loaded once in the constructor, and every method reads or updates this single instance.
     */
    private final NeteaseAccount account;

    public NeteaseApi(Path file) {
        this.account = NeteaseAccount.load(file);
    }

    @Override
    public Platform platform() {
        return Platform.NETEASE;
    }

    @Override
    public boolean isLoggedIn() {
        return account.isLoggedIn();
    }

    @Override
    public String nickname() {
        return account.nickname;
    }

    @Override
    public boolean vip() {
        // Any positive vipType counts as VIP. Logout resets it to 0, and refresh uses 0 when the
        // field is missing.
        return account.vipType > 0;
    }

    // ---- 扫码登录 ----

    @Override
    public LoginQr loginQr(LoginMethod method) throws MusicException {
        JsonObject data = new JsonObject();
        data.addProperty("type", 3);

        // The unikey returned here is the QR key, and loginCheck later sends the same key back.
        JsonObject body = check(eapi("login/qrcode/unikey", data).json("netease"));
        String key = Json.str(body, "unikey", "");
        if (key.isEmpty()) {
            throw new MusicException("获取登录二维码失败: " + body);
        }
        return new LoginQr(method, key, "https://music.163.com/login?codekey=" + key);
    }

    @Override
    public LoginStatus loginCheck(LoginQr qr) throws MusicException {
        JsonObject data = new JsonObject();
        data.addProperty("key", qr.key());
        data.addProperty("type", 3);

        // The raw response is kept, not just its JSON, because the success case reads cookies from
        // it.
        Http.Response response = eapi("login/qrcode/client/login", data);
        JsonObject body = response.json("netease");
        // A missing code reads as 0, which falls through to the default branch.
        int code = (int) Json.num(body, "code", 0);

        switch (code) {
            case 800:
                return LoginStatus.EXPIRED; // 二维码过期
            case 801:
                return LoginStatus.WAITING; // 等待扫码
            case 802:
                return LoginStatus.SCANNED; // 已扫码，等待确认
            case 803: {
                // 确认成功：MUSIC_U / __csrf 从响应的 cookie 里取。
                Map<String, String> cookies = response.cookies();
                String musicU = cookies.getOrDefault("MUSIC_U", "");
                // A success without MUSIC_U is treated as a failure, so an empty session is never
                // stored.
                if (musicU.isEmpty()) {
                    throw new MusicException("网易云登录成功但没有返回 MUSIC_U");
                }
                // The lock is the one logout and save synchronize on, so these writes and the save
                // happen as one step.
                synchronized (account) {
                    account.musicU = musicU;
                    account.csrf = cookies.getOrDefault("__csrf", "");
                    account.lastRefreshMs = System.currentTimeMillis();
                    account.save();
                }
                // Only MusicException is swallowed. If refresh fails, nickname and vipType keep
                // their previous values.
                try {
                    refresh(); // 尽力取一下用户信息，不能让它挡住登录
                } catch (MusicException ignored) {
                }
                return LoginStatus.SUCCESS;
            }
            default:
                // Code 200 passes check and is reported as WAITING. Any other unlisted code makes
                // check throw.
                check(body); // 未知状态：走一遍通用错误处理
                return LoginStatus.WAITING;
        }
    }

    // ---- 账号会话 ----

    @Override
    public void refresh() throws MusicException {
        // An empty body is sent, and eapi still adds the header block, so the session comes from
        // its MUSIC_U.
        JsonObject body = check(eapi("nuser/account/get", new JsonObject()).json("netease"));
        JsonObject acc = Json.obj(body, "account");
        JsonObject profile = Json.obj(body, "profile");
        // A missing account object is treated as an expired session even when the code was 200.
        // Profile is only read with a fallback.
        if (acc == null) {
            throw new MusicException("网易云登录已失效，请重新扫码登录");
        }
        synchronized (account) {
            // userId and nickname fall back to their stored values when missing, but vipType falls
            // back to 0.
            account.userId = Json.num(acc, "id", account.userId);
            account.vipType = (int) Json.num(acc, "vipType", 0);
            account.nickname = Json.str(profile, "nickname", account.nickname);
            account.lastRefreshMs = System.currentTimeMillis();
            account.save();
        }
    }

    @Override
    public long lastRefreshMs() {
        return account.lastRefreshMs;
    }

    @Override
    public void logout() {
        account.logout();
    }

    // ---- 搜索 ----

    @Override
    public List<Song> search(String keyword, int page, int pageSize) throws MusicException {
        JsonObject data = new JsonObject();
        data.addProperty("s", keyword);
        data.addProperty("type", 1);
        data.addProperty("limit", pageSize);
        // Pages are 1-based. With pageSize 20, page 1 gives offset 0 and page 3 gives offset 40.
        data.addProperty("offset", (page - 1) * pageSize);
        data.addProperty("total", true);

        JsonObject body = check(eapi("cloudsearch/pc", data).json("netease"));
        List<Song> songs = new ArrayList<>();

        // Entries that are not objects, or whose id is missing or 0, are skipped and do not
        // shorten the page's offset math.
        for (JsonElement e : Json.arr(Json.obj(body, "result"), "songs")) {
            if (!e.isJsonObject()) {
                continue;
            }

            JsonObject s = e.getAsJsonObject();
            long id = Json.num(s, "id", 0);
            if (id == 0) {
                continue;
            }

            List<String> artists = new ArrayList<>();
            // Artist names keep list order and are joined with "/", so artists A and B become
            // "A/B". A nameless artist adds an empty segment.
            for (JsonElement a : Json.arr(s, "ar")) {
                if (a.isJsonObject()) {
                    artists.add(Json.str(a.getAsJsonObject(), "name", ""));
                }
            }

            JsonObject album = Json.obj(s, "al");
            long fee = Json.num(s, "fee", 0);

            songs.add(new Song(
                    Platform.NETEASE,
                    String.valueOf(id),
                    "",
                    Json.num(album, "id", 0),
                    id,
                    Json.str(s, "name", "未知歌曲"),
                    String.join("/", artists),
                    Json.str(album, "name", ""),
                    Json.num(s, "dt", 0),
                    // fee 为 1 或 4 的歌曲视为需要 VIP。
                    fee == 1 || fee == 4,
                    cover(Json.str(album, "picUrl", ""))));
        }

        return songs;
    }

    /**
     * Appends the fixed query to album art URLs, so "x.jpg" becomes "x.jpg?param=150y150". An
     * empty URL stays empty.
     */
    private static String cover(String picUrl) {
        return picUrl.isEmpty() ? "" : picUrl + "?param=150y150";
    }

    // ---- 取流 ----

    @Override
    public String songUrl(Song song, String quality) throws MusicException {
        JsonObject data = new JsonObject();
        // ids is sent as a JSON-array string, so id 123 becomes "[123]".
        data.addProperty("ids", "[" + song.id() + "]");
        // Only quality "320" asks for the exhigh level. Any other value, including null, asks for
        // standard.
        data.addProperty("level", "320".equals(quality) ? "exhigh" : "standard");
        data.addProperty("encodeType", "mp3");

        JsonObject body = check(eapi("song/enhance/player/url/v1", data).json("netease"));
        JsonArray list = Json.arr(body, "data");
        // Only the first entry is used. An empty list or a non-object first entry leaves item
        // null, and the url check below then rejects it.
        JsonObject item = !list.isEmpty() && list.get(0).isJsonObject() ? list.get(0).getAsJsonObject() : null;

        String url = Json.str(item, "url", "");
        if (url.isEmpty()) {
            throw new MusicException("拿不到播放链接（可能需要 VIP 或没有版权）");
        }
        // A freeTrialInfo object marks a preview-only stream, so having a url is not enough.
        if (Json.obj(item, "freeTrialInfo") != null) {
            throw new MusicException("只能试听片段（需要黑胶 VIP）");
        }

        // 只支持 mp3，其他音频类型直接报错。
        String type = Json.str(item, "type", "mp3");
        if (!type.equalsIgnoreCase("mp3")) {
            throw new MusicException("音频格式 " + type + " 无法播放");
        }
        return url;
    }

    // ---- 歌词 ----

    @Override
    public LyricText lyric(Song song) throws MusicException {
        JsonObject data = new JsonObject();
        data.addProperty("id", song.id());
        for (String k : new String[] {"tv", "lv", "rv", "kv"}) {
            data.addProperty(k, -1);
        }
        data.addProperty("_nmclfl", 1);

        JsonObject body = check(eapi("song/lyric", data).json("netease"));
        // Each lyric part falls back to an empty string when its object or text is missing.
        return new LyricText(
                Json.str(Json.obj(body, "lrc"), "lyric", ""),
                Json.str(Json.obj(body, "tlyric"), "lyric", ""));
    }

    // ---- 加密 POST ----

    /** 发一个带 eapi 加密参数体的网易云接口请求。 {@code data} 会被就地补上 "header"。 */
    private Http.Response eapi(String path, JsonObject data) throws MusicException {
        // LinkedHashMap keeps insertion order, so the header JSON and the cookies come out in this
        // order.
        Map<String, String> header = new LinkedHashMap<>();
        header.put("osver", OSVER);
        header.put("deviceId", account.deviceId);
        header.put("os", "pc");
        header.put("appver", APPVER);
        header.put("versioncode", "140");
        header.put("mobilename", "");
        // buildver is the current time in whole seconds.
        header.put("buildver", String.valueOf(System.currentTimeMillis() / 1000L));
        header.put("resolution", "1920x1080");
        header.put("__csrf", account.csrf == null ? "" : account.csrf);
        header.put("channel", "netease");
        // requestId is the current milliseconds, an underscore, and a random 0 to 999 padded to
        // four digits, such as "..._0042".
        header.put("requestId",
                System.currentTimeMillis() + "_" + String.format("%04d", ThreadLocalRandom.current().nextInt(1000)));
        // MUSIC_U is added only when logged in, so logged-out requests carry no session.
        if (account.isLoggedIn()) {
            header.put("MUSIC_U", account.musicU);
        }

        JsonObject h = new JsonObject();
        header.forEach(h::addProperty);
        // This changes the caller's object. Every call site passes a fresh JsonObject, so nothing
        // carries over between requests.
        data.add("header", h);

        // The URL uses /eapi/ while the encrypted params name the same path under /api/. data is
        // serialized only after the header was added to it.
        Http request = Http.request(DOMAIN + "/eapi/" + path)
                .header("User-Agent", USER_AGENT)
                .form(Map.of("params", NeteaseCrypto.eapi("/api/" + path, data.toString())));
        // Each header entry also goes out as a URL-encoded cookie, which is how MUSIC_U and __csrf
        // reach the server as cookies.
        header.forEach((k, v) -> request.cookie(urlEncode(k), urlEncode(v)));
        return request.send();
    }

    /** 解包响应外壳：code 200 透传；风控单独标记抛出，其余一律报错。 */
    private static JsonObject check(JsonObject body) throws MusicException {
        // A missing code reads as 0 and so counts as an error.
        int code = (int) Json.num(body, "code", 0);
        if (code == 200) {
            return body;
        }
        // The message is taken from message, then msg, and otherwise from a shortened copy of the
        // whole body.
        String msg = Json.str(body, "message", Json.str(body, "msg", Http.abbreviate(body.toString())));
        // -460、-462、8821 都按风控处理
        if (code == -460 || code == -462 || code == 8821) {
            throw new MusicException("网易云触发了安全验证（风控），请稍后再试", true);
        }
        // 301 is reported as an expired session rather than as a generic error.
        if (code == 301) {
            throw new MusicException("网易云登录已失效，请重新扫码登录");
        }
        throw new MusicException("网易云返回错误 " + code + ": " + msg);
    }

    private static String urlEncode(String s) {
        // This is form encoding, so a space becomes "+".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
