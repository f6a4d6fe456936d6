package top.telrilio.jukeboxmuse.kugou;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.Song;
import top.telrilio.jukeboxmuse.music.Http;
import top.telrilio.jukeboxmuse.music.Json;
import top.telrilio.jukeboxmuse.music.MusicLog;
import top.telrilio.jukeboxmuse.music.MusicProvider.LyricText;

/**
 * 酷狗的各个接口：设备注册、搜索、取流、歌词、扫码登录和令牌保活。请求都经 {@link KugouRequest} 签名发出。
 */
public final class KugouApi {

    private static final String LOGIN_HOST = "https://login-user.kugou.com";
    private static final String LYRICS_HOST = "https://lyrics.kugou.com";
    private static final String QR_PAGE = "https://h5.kugou.com/apps/loginQRCode/html/index.html";
    /** p3 (the token in login_by_token) is AES-CBC encrypted under this fixed key and IV. */
    private static final String P3_KEY = "90b8382a1bb4ccdcf063102053fd75b8";
    private static final String P3_IV = "f063102053fd75b8";

    /** KRC timed line: [startMs,durationMs] then words, each after a <offset,duration,0> tag. */
    private static final Pattern KRC_LINE = Pattern.compile("\\[(\\d+),(\\d+)](.*)");
    private static final Pattern KRC_WORD = Pattern.compile("<\\d+,\\d+,\\d+>");
    private static final Pattern KRC_LANGUAGE = Pattern.compile("\\[language:(.*)]");

    private final KugouAccount account;

    public KugouApi(KugouAccount account) {
        this.account = account;
    }

    public KugouAccount account() {
        return account;
    }

    // ---- 设备注册 ----

    /** 注册设备换取 dfid。答复用随机密钥 k 加密；读不出来就按失败处理。 */
    public void registerDev() throws KugouException {
        String k = KugouCrypto.randomString(6).toLowerCase();
        JsonObject p = new JsonObject();
        p.addProperty("aes", k);
        p.addProperty("uid", account.userid);
        p.addProperty("token", account.token == null ? "" : account.token);

        JsonObject device = new JsonObject();
        device.addProperty("brand", "Xiaomi");
        device.addProperty("device", "Redmi K60");
        device.addProperty("manufacturer", "Xiaomi");
        device.addProperty("imei", account.guid);
        device.addProperty("uuid", account.guid);
        device.addProperty("mid", account.mid);

        byte[] answer = KugouRequest.post("/risk/v2/r_register_dev").base("https://userservice.kugou.com")
                .param("part", 1).param("platid", 1).param("p", KugouCrypto.rsaPkcs1Hex(p.toString()))
                .body(KugouCrypto.playlistEncryptBase64(device.toString(), k)).send(account);
        String text;
        try {
            text = KugouCrypto.playlistDecrypt(answer, k);
        } catch (IllegalStateException e) {
            // Not encrypted under k: an error answer in plain text.
            text = new String(answer, StandardCharsets.UTF_8);
        }
        MusicLog.response("kugou register", text);
        JsonObject body = parseObject(text);
        String dfid = Json.str(Json.obj(body, "data"), "dfid", "");
        if (Json.num(body, "status", 0) != 1 || dfid.isEmpty()) {
            throw new KugouException("酷狗设备注册失败: " + Http.abbreviate(text));
        }
        synchronized (account) {
            account.dfid = dfid;
            account.save();
        }
    }

    // ---- 搜索 ----

    public List<Song> search(String keyword, int page, int pageSize) throws KugouException {
        JsonObject body = KugouRequest.get("/v3/search/song").router("complexsearch.kugou.com")
                .param("albumhide", 0).param("iscorrection", 1).param("keyword", keyword)
                .param("nocollect", 0).param("page", page).param("pagesize", pageSize)
                .param("platform", "AndroidFilter").json(account);
        List<Song> songs = new ArrayList<>();
        for (JsonElement e : Json.arr(Json.obj(body, "data"), "lists")) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject s = e.getAsJsonObject();
            // The 128 kbps file hash is both the song's id and its file; /v5/url picks the quality.
            String hash = Json.str(s, "FileHash", "").toLowerCase();
            if (hash.isEmpty()) {
                continue;
            }
            // 10 in PayType or Privilege marks a VIP-only song.
            boolean vip = Json.num(s, "PayType", 0) == 10 || Json.num(s, "Privilege", 0) == 10;
            songs.add(new Song(
                    Platform.KUGOU,
                    hash,
                    hash,
                    Json.num(s, "AlbumID", 0),
                    Json.num(s, "MixSongID", 0),
                    Json.str(s, "OriSongName", Json.str(s, "SongName", "未知歌曲")),
                    Json.str(s, "SingerName", ""),
                    Json.str(s, "AlbumName", ""),
                    Json.num(s, "Duration", 0) * 1000,
                    vip,
                    Json.str(s, "Image", "").replace("{size}", "150")));
        }
        return songs;
    }

    // ---- 取流 ----

    /** "320" 先要 320，拿不到链接时退回 128；其余一律 128。 */
    public String songUrl(Song song, String quality) throws KugouException {
        String url = "320".equals(quality) ? trackUrl(song, 320) : "";
        if (url.isEmpty()) {
            url = trackUrl(song, 128);
        }
        if (url.isEmpty()) {
            throw new KugouException("拿不到播放链接（可能需要 VIP 或购买）");
        }
        return url;
    }

    /** One /v5/url call; "" when the answer has no url (status 2: no rights). */
    private String trackUrl(Song song, int quality) throws KugouException {
        JsonObject body = KugouRequest.get("/v5/url").router("trackercdn.kugou.com")
                .encryptKey().dfidIfMissing(KugouCrypto.randomString(24))
                .param("album_id", song.albumId()).param("album_audio_id", song.trackId())
                .param("hash", song.fileId().toLowerCase()).param("area_code", 1)
                .param("ssa_flag", "is_fromtrack").param("version", 11430).param("clientver", 11430)
                .param("page_id", 151369488).param("ppage_id", "463467626,350369493,788954147")
                .param("quality", quality).param("behavior", "play").param("pid", 2).param("cmd", 26)
                .param("pidversion", 3001).param("IsFreePart", 0).param("cdnBackup", 1).param("module", "")
                .json(account);
        for (String key : new String[] {"url", "backupUrl"}) {
            for (JsonElement u : Json.arr(body, key)) {
                if (u.isJsonPrimitive() && !u.getAsString().isEmpty()) {
                    return u.getAsString();
                }
            }
        }
        return "";
    }

    // ---- 歌词 ----

    /** 先搜歌词候选，再下载第一个的 KRC，转成 LRC 原文 + 翻译。 */
    public LyricText lyric(Song song) throws KugouException {
        JsonObject found = KugouRequest.get("/v1/search").base(LYRICS_HOST).clearDefaultParams()
                .param("album_audio_id", song.trackId()).param("appid", KugouRequest.APPID)
                .param("clientver", KugouRequest.CLIENTVER).param("duration", song.durationMs())
                .param("hash", song.fileId()).param("keyword", song.singer() + " - " + song.name())
                .param("lrctxt", 1).param("man", "no").json(account);
        JsonArray candidates = Json.arr(found, "candidates");
        if (candidates.isEmpty() || !candidates.get(0).isJsonObject()) {
            return LyricText.EMPTY;
        }
        JsonObject candidate = candidates.get(0).getAsJsonObject();
        JsonObject download = KugouRequest.get("/download").base(LYRICS_HOST).clearDefaultParams()
                .param("ver", 1).param("client", "android").param("id", Json.str(candidate, "id", ""))
                .param("accesskey", Json.str(candidate, "accesskey", "")).param("fmt", "krc")
                .param("charset", "utf8").json(account);
        String content = Json.str(download, "content", "");
        if (content.isEmpty()) {
            return LyricText.EMPTY;
        }
        try {
            return krcToLrc(KugouCrypto.decodeKrc(content));
        } catch (RuntimeException e) {
            throw new KugouException("酷狗歌词解码失败");
        }
    }

    /** KRC 转 LRC：每个带时间的行变成 [mm:ss.xx] + 拼起来的字；翻译取 [language:] 里 type 1 的那份。 */
    static LyricText krcToLrc(String krc) {
        StringBuilder lrc = new StringBuilder();
        List<String> stamps = new ArrayList<>();
        String language = "";
        for (String raw : krc.replace("\uFEFF", "").split("\\r?\\n")) {
            String line = raw.trim();
            Matcher timed = KRC_LINE.matcher(line);
            Matcher lang = KRC_LANGUAGE.matcher(line);
            if (timed.matches()) {
                long ms = Long.parseLong(timed.group(1));
                String stamp = String.format("[%02d:%02d.%02d]", ms / 60_000, ms / 1000 % 60, ms % 1000 / 10);
                stamps.add(stamp);
                lrc.append(stamp).append(KRC_WORD.matcher(timed.group(3)).replaceAll("")).append('\n');
            } else if (lang.matches()) {
                language = lang.group(1);
            }
        }
        return new LyricText(lrc.toString(), translation(language, stamps));
    }

    /** The i-th translation row belongs to the i-th timed line; "" and "//" mean none. */
    private static String translation(String language, List<String> stamps) {
        if (language.isEmpty()) {
            return "";
        }
        JsonObject json = parseObject(decodeBase64(language));
        for (JsonElement e : Json.arr(json, "content")) {
            if (!e.isJsonObject() || Json.num(e.getAsJsonObject(), "type", -1) != 1) {
                continue;
            }
            JsonArray rows = Json.arr(e.getAsJsonObject(), "lyricContent");
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < rows.size() && i < stamps.size(); i++) {
                StringBuilder text = new StringBuilder();
                JsonElement row = rows.get(i);
                for (JsonElement part : row.isJsonArray() ? row.getAsJsonArray() : List.of(row)) {
                    if (part.isJsonPrimitive()) {
                        text.append(part.getAsString());
                    }
                }
                String t = text.toString().trim();
                if (!t.isEmpty() && !t.equals("//")) {
                    out.append(stamps.get(i)).append(t).append('\n');
                }
            }
            return out.toString();
        }
        return "";
    }

    // ---- 扫码登录 ----

    public String qrKey() throws KugouException {
        JsonObject body = KugouRequest.get("/v2/qrcode").base(LOGIN_HOST).sign(KugouRequest.Sign.WEB)
                .param("appid", 1001).param("type", 1).param("plat", 4)
                .param("qrcode_txt", QR_PAGE + "?appid=" + KugouRequest.APPID + "&")
                .param("srcappid", KugouRequest.SRCAPPID).json(account);
        String key = Json.str(Json.obj(body, "data"), "qrcode", "");
        if (key.isEmpty()) {
            throw new KugouException("获取酷狗登录二维码失败: " + Http.abbreviate(body.toString()));
        }
        return key;
    }

    public static String qrContent(String key) {
        return QR_PAGE + "?qrcode=" + key;
    }

    /** 返回二维码状态：0 过期，1 等待，2 已扫码，4 已确认（此时保存登录信息）。 */
    public int qrCheck(String key) throws KugouException {
        JsonObject data = Json.obj(KugouRequest.get("/v2/get_userinfo_qrcode").base(LOGIN_HOST)
                .sign(KugouRequest.Sign.WEB).param("plat", 4).param("appid", KugouRequest.APPID)
                .param("srcappid", KugouRequest.SRCAPPID).param("qrcode", key).json(account), "data");
        int status = (int) Json.num(data, "status", 1);
        if (status == 4) {
            String token = Json.str(data, "token", "");
            long userid = Json.num(data, "userid", 0);
            if (token.isEmpty() || userid == 0) {
                throw new KugouException("酷狗登录成功但没有返回 token");
            }
            synchronized (account) {
                account.token = token;
                account.userid = userid;
                account.nickname = Json.str(data, "nickname", "");
                account.lastRefreshMs = System.currentTimeMillis();
                account.save();
            }
            try {
                refreshToken(); // 扫码结果里没有 VIP 信息，保活接口里有；失败不影响登录
            } catch (KugouException ignored) {
            }
        }
        return status;
    }

    // ---- 令牌保活 ----

    /** login_by_token：续期令牌并更新用户信息。答复没有 secu_params 时沿用现有令牌。 */
    public void refreshToken() throws KugouException {
        if (!account.isLoggedIn()) {
            throw new KugouException("未登录");
        }
        long ms = System.currentTimeMillis();
        JsonObject p3 = new JsonObject();
        p3.addProperty("clienttime", ms / 1000);
        p3.addProperty("token", account.token);
        KugouCrypto.TempKeyCipher params = KugouCrypto.aesEncryptTempKey("{}");
        JsonObject pk = new JsonObject();
        pk.addProperty("clienttime_ms", ms);
        pk.addProperty("key", params.tempKey());

        JsonObject request = new JsonObject();
        request.addProperty("dfid", account.hasDfid() ? account.dfid : "-");
        request.addProperty("plat", 1);
        request.addProperty("userid", account.userid);
        request.addProperty("clienttime_ms", ms);
        request.addProperty("t1", 0);
        request.addProperty("t2", 0);
        request.addProperty("t3", "MCwwLDAsMCwwLDAsMCwwLDA=");
        request.addProperty("p3", KugouCrypto.aesEncryptHex(p3.toString(), P3_KEY, P3_IV));
        request.addProperty("params", params.hex());
        request.addProperty("pk", KugouCrypto.rsaRawHex(pk.toString()));

        JsonObject data = Json.obj(KugouRequest.post("/v5/login_by_token").base("https://login.user.kugou.com")
                .body(request.toString()).json(account), "data");
        String token = account.token;
        String secu = Json.str(data, "secu_params", "");
        if (!secu.isEmpty()) {
            try {
                // The plain text is a JSON object holding the token, or the bare token.
                String plain = KugouCrypto.aesDecryptTempKey(secu, params.tempKey()).trim();
                token = Json.str(parseObject(plain), "token", plain);
            } catch (RuntimeException e) {
                throw new KugouException("酷狗令牌续期结果无法解密");
            }
        }
        synchronized (account) {
            account.token = token;
            account.userid = Json.num(data, "userid", account.userid);
            account.nickname = Json.str(data, "nickname", account.nickname);
            account.vipType = (int) Json.num(data, "vip_type", Json.num(data, "is_vip", 0));
            account.lastRefreshMs = System.currentTimeMillis();
            account.save();
        }
    }

    // ---- 小工具 ----

    /** The object in text, or null when it is not a JSON object. */
    private static JsonObject parseObject(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String decodeBase64(String text) {
        try {
            return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
