/*
 * Implements the QQ Music provider, covering QR-code login through QQ or WeChat, session refresh,
 * song search, playback URL lookup and lyrics. A caller gets a QR from loginQr and then passes
 * that same LoginQr to loginCheck on each poll. A successful poll ends in login, which stores the
 * returned credential in the account and then fetches a nickname. Search, playback URLs, lyrics,
 * refresh and the last step of each login go through cgi. cgi wraps one module, method and param
 * call in a comm envelope built from the account, then unwraps req_0.data or maps error codes to
 * MusicException. The account loaded from the file is the only mutable state, and the cookie and
 * g_tk helpers read it on every request.
 */
package top.telrilio.jukeboxmuse.qqmusic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import top.telrilio.jukeboxmuse.common.LoginMethod;
import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.Song;
import top.telrilio.jukeboxmuse.music.Http;
import top.telrilio.jukeboxmuse.music.Json;
import top.telrilio.jukeboxmuse.music.MusicException;
import top.telrilio.jukeboxmuse.music.MusicProvider;

/**
 * QQ 音乐 API，支持 QQ 扫码与微信扫码两套登录方式。
 */
public final class QqMusicApi implements MusicProvider {

    /**
     * Single endpoint that every cgi call posts its JSON payload to.
     */
    private static final String MUSICU = "https://u.y.qq.com/cgi-bin/musicu.fcg";
    /**
     * Fallback host placed before purl when the vkey response has no usable sip entry.
     */
    private static final String STREAM_HOST = "https://isure.stream.qqmusic.qq.com/";
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    /**
     * Login identifiers: the first three go to the QQ ptlogin and OAuth requests, and WX_APPID
     * goes to both the WeChat qrconnect page and the final Login param.
     */
    private static final String PT_APPID = "716027609";
    private static final String PT_DAID = "383";
    private static final String QQ_MUSIC_CLIENT_ID = "100497308";
    private static final String WX_APPID = "wx48db31d50e334801";

    /**
     * Captures the text between "ptuiCB(" and the first ")" after it.
     */
    private static final Pattern PTUI_CB = Pattern.compile("ptuiCB\\((.*?)\\)");
    /**
     * Matches each single-quoted argument, allowing backslash-escaped characters, so 'a\'b' yields
     * a\'b with the escape kept as it is.
     */
    private static final Pattern PTUI_ARG = Pattern.compile("'((?:\\\\.|[^'])*)'");
    /**
     * Both patterns depend on the parameter order of the redirect URL: ptsigx must be followed by
     * s_url, and uin must be followed by service.
     */
    private static final Pattern PT_SIGX = Pattern.compile("[?&]ptsigx=(.+?)&s_url");
    private static final Pattern PT_UIN = Pattern.compile("[?&]uin=(.+?)&service");
    /**
     * Takes the code value up to the next "&" from the OAuth Location header.
     */
    private static final Pattern AUTH_CODE = Pattern.compile("[?&]code=([^&]+)");
    /**
     * Takes the uuid from the qrconnect page, up to the next double quote.
     */
    private static final Pattern WX_UUID = Pattern.compile("uuid=(.+?)\"");
    /**
     * Group 1 is the numeric status, and group 2 is the quoted code, which may be empty.
     */
    private static final Pattern WX_STATUS = Pattern.compile("window\\.wx_errcode=(\\d+);window\\.wx_code='([^']*)'");

    /**
     * Loaded once and shared by every method; the nickname writes in fetchNickname synchronize on
     * it.
     */
    private final QqAccount account;

    public QqMusicApi(Path file) {
        this.account = QqAccount.load(file);
    }

    @Override
    public Platform platform() {
        return Platform.QQ;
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
        return false;
    }

    // ============= 扫码登录 =============

    @Override
    public LoginQr loginQr(LoginMethod method) throws MusicException {
        // Any value other than WECHAT, null included, selects the QQ flow.
        return method == LoginMethod.WECHAT ? wechatQr() : qqQr();
    }

    @Override
    public LoginStatus loginCheck(LoginQr qr) throws MusicException {
        // The key is the qrsig cookie for QQ or the uuid for WeChat, whichever the matching QR
        // method stored.
        return qr.method() == LoginMethod.WECHAT ? wechatCheck(qr.key()) : qqCheck(qr.key());
    }

    private LoginQr qqQr() throws MusicException {
        // Requests the QR image with a new random t on each call; the qrsig cookie in the response
        // identifies this QR for later polls.
        Http.Response r = Http.request("https://ssl.ptlogin2.qq.com/ptqrshow")
                .query("appid", PT_APPID).query("e", 2).query("l", "M").query("s", 3)
                .query("d", 72).query("v", 4).query("t", ThreadLocalRandom.current().nextDouble())
                .query("daid", PT_DAID).query("pt_3rd_aid", QQ_MUSIC_CLIENT_ID)
                .header("Referer", "https://xui.ptlogin2.qq.com/")
                .header("User-Agent", USER_AGENT).send();
        // A missing cookie becomes "" and throws, rather than returning a QR that could not be
        // polled.
        String qrsig = r.cookies().getOrDefault("qrsig", "");
        if (qrsig.isEmpty()) throw new MusicException("获取 QQ 登录二维码失败");
        return new LoginQr(LoginMethod.QQ, qrsig, QrImage.decode(r.body()));
    }

    private LoginStatus qqCheck(String qrsig) throws MusicException {
        // Each poll sends qrsig both as a cookie and as ptqrtoken, which is Hash33 of qrsig with
        // seed 0, plus the current time inside action.
        String text = Http.request("https://ssl.ptlogin2.qq.com/ptqrlogin")
                .query("u1", "https://graph.qq.com/oauth2.0/login_jump")
                .query("ptqrtoken", Hash33.of(qrsig, 0)).query("ptredirect", 0)
                .query("h", 1).query("t", 1).query("g", 1).query("from_ui", 1)
                .query("ptlang", 2052).query("action", "0-0-" + System.currentTimeMillis())
                .query("js_ver", 20102616).query("js_type", 1).query("pt_uistyle", 40)
                .query("aid", PT_APPID).query("daid", PT_DAID).query("pt_3rd_aid", QQ_MUSIC_CLIENT_ID)
                .query("has_onekey", 1).header("Referer", "https://xui.ptlogin2.qq.com/")
                .header("User-Agent", USER_AGENT).cookie("qrsig", qrsig).send().text();

        // The reply is a JavaScript callback such as ptuiCB('67','0',...), and its quoted
        // arguments are collected in order.
        Matcher cb = PTUI_CB.matcher(text);
        if (!cb.find()) throw new MusicException("QQ 二维码状态无法解析: " + Http.abbreviate(text));
        List<String> args = new ArrayList<>();
        Matcher arg = PTUI_ARG.matcher(cb.group(1));
        while (arg.find()) args.add(arg.group(1));
        // The first argument is the status; a callback with no arguments gives "", which falls to
        // WAITING.
        String code = args.isEmpty() ? "" : args.get(0);
        // For example ptuiCB('65',...) gives EXPIRED. Unrecognised codes give WAITING, so the
        // caller keeps polling.
        switch (code) {
            case "0" -> {
                // On success the third argument is the redirect URL carrying uin and ptsigx; if it
                // is absent, both matchers fail and the call throws.
                String redirect = args.size() > 2 ? args.get(2) : "";
                Matcher sigx = PT_SIGX.matcher(redirect);
                Matcher uin = PT_UIN.matcher(redirect);
                if (!sigx.find() || !uin.find()) throw new MusicException("QQ 登录凭据无法解析");
                authorizeQq(uin.group(1), sigx.group(1));
                return LoginStatus.SUCCESS;
            }
            case "67" -> { return LoginStatus.SCANNED; }
            case "65" -> { return LoginStatus.EXPIRED; }
            case "68" -> { return LoginStatus.REFUSED; }
            default -> { return LoginStatus.WAITING; }
        }
    }

    /** 用 ptsigx 换取 p_skey，经 OAuth 授权拿到 code，再走 QQConnectLogin 登录。 */
    private void authorizeQq(String uin, String sigx) throws MusicException {
        // check_sig trades ptsigx for a set of cookies, of which p_skey is required for the OAuth
        // step.
        Http.Response sig = Http.request("https://ssl.ptlogin2.graph.qq.com/check_sig")
                .query("uin", uin).query("pttype", 1).query("service", "ptqrlogin")
                .query("nodirect", 0).query("ptsigx", sigx)
                .query("s_url", "https://graph.qq.com/oauth2.0/login_jump")
                .query("ptlang", 2052).query("ptredirect", 100)
                .query("aid", PT_APPID).query("daid", PT_DAID)
                .query("j_later", 0).query("low_login_hour", 0).query("regmaster", 0)
                .query("pt_login_type", 3).query("pt_aid", 0).query("pt_aaid", 16)
                .query("pt_light", 0).query("pt_3rd_aid", QQ_MUSIC_CLIENT_ID)
                .header("Referer", "https://xui.ptlogin2.qq.com/")
                .header("User-Agent", USER_AGENT).send();

        // The whole cookie map, not just p_skey, is forwarded to the authorize request.
        Map<String, String> cookies = sig.cookies();
        String pSkey = cookies.getOrDefault("p_skey", "");
        if (pSkey.isEmpty()) throw new MusicException("QQ 登录失败：拿不到 p_skey");

        // LinkedHashMap keeps the form fields in insertion order.
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("response_type", "code");
        form.put("client_id", QQ_MUSIC_CLIENT_ID);
        form.put("redirect_uri", "https://y.qq.com/portal/wx_redirect.html?login_type=1&surl=https://y.qq.com/");
        form.put("scope", "get_user_info,get_app_friends");
        form.put("state", "state");
        form.put("switch", "");
        form.put("from_ptlogin", 1);
        form.put("src", 1);
        form.put("update_auth", 1);
        form.put("openapi", "1010_1030");
        // Same hash that gtk applies to musickey, here seeded 5381 over p_skey.
        form.put("g_tk", Hash33.of(pSkey, 5381));
        // Truncates to whole seconds but keeps millisecond units, e.g. 1234567 becomes 1234000.
        form.put("auth_time", (System.currentTimeMillis() / 1000) * 1000);
        form.put("ui", UUID.randomUUID().toString());

        // The code is read from the Location header of the authorize response, not from its body.
        String location = Http.request("https://graph.qq.com/oauth2.0/authorize")
                .header("User-Agent", USER_AGENT).cookies(cookies).form(form).send().header("Location");
        Matcher code = AUTH_CODE.matcher(location);
        if (!code.find()) throw new MusicException("QQ 授权失败：拿不到 code");

        JsonObject param = new JsonObject();
        param.addProperty("code", code.group(1));
        // The code is exchanged with tmeLoginType 2 (QQ), and login validates the result.
        login(cgi("QQConnectLogin.LoginServer", "QQLogin", param, 2));
    }

    private LoginQr wechatQr() throws MusicException {
        String page = Http.request("https://open.weixin.qq.com/connect/qrconnect")
                .query("appid", WX_APPID)
                .query("redirect_uri", "https://y.qq.com/portal/wx_redirect.html?login_type=2&surl=https://y.qq.com/")
                .query("response_type", "code").query("scope", "snsapi_login").query("state", "STATE")
                .query("href", "https://y.qq.com/mediastyle/music_v17/src/css/popup_wechat.css#wechat_redirect")
                .header("User-Agent", USER_AGENT).send().text();
        Matcher m = WX_UUID.matcher(page);
        if (!m.find()) throw new MusicException("获取微信登录二维码失败");
        String uuid = m.group(1);
        // The third LoginQr value is the confirm URL built from the uuid, where the QQ flow puts
        // the decoded image.
        return new LoginQr(LoginMethod.WECHAT, uuid, "https://open.weixin.qq.com/connect/confirm?uuid=" + uuid);
    }

    private LoginStatus wechatCheck(String uuid) throws MusicException {
        String text;
        try {
            // Long poll with a 35-second timeout; a timeout counts as WAITING, so the caller
            // simply polls again.
            text = Http.request("https://lp.open.weixin.qq.com/connect/l/qrconnect")
                    .query("uuid", uuid).query("_", System.currentTimeMillis())
                    .header("Referer", "https://open.weixin.qq.com/")
                    .header("User-Agent", USER_AGENT).timeout(35).send().text();
        } catch (Http.TimeoutException e) {
            // 长轮询超时 = 还没扫码
            return LoginStatus.WAITING;
        }
        // The reply is JavaScript assigning wx_errcode and wx_code, and only status 405 carries a
        // usable code.
        Matcher m = WX_STATUS.matcher(text);
        if (!m.find()) throw new MusicException("微信二维码状态无法解析: " + Http.abbreviate(text));
        switch (m.group(1)) {
            case "402" -> { return LoginStatus.EXPIRED; }
            case "403" -> { return LoginStatus.REFUSED; }
            case "404" -> { return LoginStatus.SCANNED; }
            // Exchanges the WeChat code for a credential with tmeLoginType 1.
            case "405" -> {
                JsonObject param = new JsonObject();
                param.addProperty("code", m.group(2));
                param.addProperty("strAppid", WX_APPID);
                login(cgi("music.login.LoginServer", "Login", param, 1));
                return LoginStatus.SUCCESS;
            }
            default -> { return LoginStatus.WAITING; }
        }
    }

    /** 用登录返回的 musickey 激活会话，并拉取昵称。 */
    private void login(JsonObject credential) throws MusicException {
        // Rejects the credential before the account is touched unless it has a nonzero musicid and
        // a non-empty musickey.
        if (Json.num(credential, "musicid", 0) == 0 || Json.str(credential, "musickey", "").isEmpty()) {
            throw new MusicException("QQ 音乐登录失败: " + Http.abbreviate(credential.toString()));
        }
        // Must come before fetchNickname, which reads uin and musickey through loginCookies and
        // gtk.
        account.update(credential);
        fetchNickname();
    }

    @Override
    public void refresh() throws MusicException {
        if (!account.isLoggedIn()) throw new MusicException("未登录");
        JsonObject param = new JsonObject();
        param.addProperty("openid", account.openid);
        param.addProperty("refresh_token", account.refreshToken);
        param.addProperty("musickey", account.musickey);
        param.addProperty("refresh_key", account.refreshKey);
        // WeChat accounts (type 1) send str_musicid and unionid; every other type sends
        // access_token, expired_in and musicid.
        param.addProperty("loginMode", 2);
        if (account.loginType == 1) {
            param.addProperty("str_musicid", account.uin());
            param.addProperty("unionid", account.unionid);
        } else {
            param.addProperty("access_token", account.accessToken);
            param.addProperty("expired_in", account.expiredAt);
            param.addProperty("musicid", account.musicid);
        }
        // Refreshes with the account's own login type rather than the -1 default.
        JsonObject data = cgi("music.login.LoginServer", "Login", param, account.loginType);
        // The account is updated only when the response carries a musickey; otherwise the stored
        // session stays as it was.
        if (!Json.str(data, "musickey", "").isEmpty()) account.update(data);
        if (account.nickname.isEmpty()) fetchNickname();
    }

    /**
     * Never propagates MusicException, so a login that succeeded is not undone by a failed profile
     * lookup.
     */
    private void fetchNickname() {
        try {
            JsonObject body = Http.request("https://c6.y.qq.com/rsc/fcgi-bin/fcg_get_profile_homepage.fcg")
                    .query("format", "json").query("inCharset", "utf-8").query("outCharset", "utf-8")
                    .query("notice", 0).query("cid", 205360838).query("needNewCode", 0)
                    .query("loginUin", account.uin()).query("hostUin", 0).query("userid", account.uin())
                    .query("reqfrom", 1).query("g_tk", gtk())
                    .header("User-Agent", USER_AGENT).header("Referer", "https://y.qq.com/")
                    .cookies(loginCookies()).send().json("qqmusic");
            // Reads data.creator.nick; an empty value falls back to the uin.
            String nick = Json.str(Json.obj(Json.obj(body, "data"), "creator"), "nick", "");
            synchronized (account) {
                account.nickname = nick.isEmpty() ? account.uin() : nick;
                account.save();
            }
        } catch (MusicException e) {
            // On failure an existing nickname is kept, and only an empty one is replaced by the
            // uin before saving.
            synchronized (account) {
                if (account.nickname.isEmpty()) account.nickname = account.uin();
                account.save();
            }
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

    // ============= 业务 =============

    @Override
    public List<Song> search(String keyword, int page, int pageSize) throws MusicException {
        JsonObject param = new JsonObject();
        param.addProperty("query", keyword);
        param.addProperty("search_type", 0);
        param.addProperty("num_per_page", pageSize);
        param.addProperty("page_num", page);
        JsonObject data = cgi("music.search.SearchCgiService", "DoSearchForQQMusicDesktop", param, -1);
        List<Song> songs = new ArrayList<>();
        // Walks body.song.list, skipping non-object entries and songs without a mid, since mid is
        // the song id used later.
        for (JsonElement e : Json.arr(Json.obj(Json.obj(data, "body"), "song"), "list")) {
            if (!e.isJsonObject()) continue;
            JsonObject s = e.getAsJsonObject();
            String mid = Json.str(s, "mid", "");
            if (mid.isEmpty()) continue;
            List<String> singers = new ArrayList<>();
            for (JsonElement a : Json.arr(s, "singer")) {
                if (a.isJsonObject()) singers.add(Json.str(a.getAsJsonObject(), "name", ""));
            }
            JsonObject album = Json.obj(s, "album");
            // The title falls back from name to title to "未知歌曲", singers are joined with "/",
            // interval seconds become milliseconds (e.g. 215 gives 215000), and pay_play == 1 sets
            // the paid flag.
            songs.add(new Song(
                    Platform.QQ,
                    mid,
                    Json.str(Json.obj(s, "file"), "media_mid", ""),
                    Json.num(album, "id", 0),
                    Json.num(s, "id", 0),
                    stripTags(Json.str(s, "name", Json.str(s, "title", "未知歌曲"))),
                    stripTags(String.join("/", singers)),
                    stripTags(Json.str(album, "name", "")),
                    Json.num(s, "interval", 0) * 1000,
                    Json.num(Json.obj(s, "pay"), "pay_play", 0) == 1,
                    cover(Json.str(album, "mid", ""))));
        }
        return songs;
    }

    private static String cover(String albumMid) {
        // An empty album mid gives an empty cover URL instead of a broken link.
        return albumMid.isEmpty() ? "" : "https://y.gtimg.cn/music/photo_new/T002R150x150M000" + albumMid + ".jpg";
    }

    @Override
    public String songUrl(Song song, String quality) throws MusicException {
        // Quality "320" tries M800 first and then M500; any other value tries only M500.
        String[] prefixes = "320".equals(quality) ? new String[]{"M800", "M500"} : new String[]{"M500"};
        for (String prefix : prefixes) {
            // Without a fileId the song id is used twice, e.g. id "abc" with M500 gives
            // "M500abcabc.mp3".
            String file = prefix + (song.fileId().isEmpty() ? song.id() + song.id() : song.fileId()) + ".mp3";
            JsonObject param = new JsonObject();
            // Anonymous requests send an empty uin.
            param.addProperty("uin", account.isLoggedIn() ? account.uin() : "");
            param.add("filename", array(file));
            param.addProperty("guid", account.guid);
            param.add("songmid", array(song.id()));
            JsonArray types = new JsonArray();
            types.add(0);
            param.add("songtype", types);
            param.addProperty("ctx", 0);

            JsonObject data = cgi("music.vkey.GetVkey", "UrlGetVkey", param, -1);
            JsonArray infos = Json.arr(data, "midurlinfo");
            // An empty purl means this prefix gave no link, so the loop moves on to the next
            // prefix.
            String purl = infos.isEmpty() || !infos.get(0).isJsonObject()
                    ? "" : Json.str(infos.get(0).getAsJsonObject(), "purl", "");
            if (!purl.isEmpty()) {
                JsonArray sip = Json.arr(data, "sip");
                // Uses the first sip entry if it is a non-empty string; otherwise STREAM_HOST.
                String host = sip.isEmpty() || !sip.get(0).isJsonPrimitive()
                        || sip.get(0).getAsString().isEmpty() ? STREAM_HOST : sip.get(0).getAsString();
                return host + purl;
            }
        }
        // Reached only after every prefix returned an empty purl.
        throw new MusicException("拿不到播放链接（可能需要 VIP 或没有版权）");
    }

    @Override
    public LyricText lyric(Song song) throws MusicException {
        JsonObject param = new JsonObject();
        param.addProperty("songMID", song.id());
        param.addProperty("crypt", 0);
        param.addProperty("qrc", 0);
        // trans 1 asks for the translated lyric too; both fields come back base64-encoded.
        param.addProperty("trans", 1);
        param.addProperty("roma", 0);
        JsonObject data = cgi("music.musichallSong.PlayLyricInfo", "GetPlayLyricInfo", param, -1);
        return new LyricText(base64(Json.str(data, "lyric", "")), base64(Json.str(data, "trans", "")));
    }

    /**
     * Text that is not valid base64 is returned unchanged instead of failing the lyric call.
     */
    private static String base64(String text) {
        try {
            return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    // ============= QQ 音乐统一请求 =============

    /**
     * 发起一次 musicu.fcg CGI 调用，返回 req_0.data。
     * loginType: 小于 0 时沿用当前账号的登录类型；1 微信；2 QQ；为 0 时不带 tmeLoginType。
     */
    private JsonObject cgi(String module, String method, JsonObject param, int loginType) throws MusicException {
        boolean loggedIn = account.isLoggedIn();
        JsonObject comm = new JsonObject();
        comm.addProperty("ct", 19);
        comm.addProperty("cv", 2201);
        comm.addProperty("chid", "0");
        // Logged-out calls send uin 0 and omit qq and authst.
        comm.addProperty("uin", loggedIn ? account.musicid : 0L);
        comm.addProperty("g_tk", gtk());
        comm.addProperty("guid", account.guid.toUpperCase());
        if (loggedIn) {
            comm.addProperty("qq", account.uin());
            comm.addProperty("authst", account.musickey);
        }
        // For example, search passes -1: a logged-in WeChat account sends tmeLoginType 1, and a
        // logged-out caller sends none.
        int type = loginType >= 0 ? loginType : (loggedIn ? account.loginType : 0);
        if (type > 0) comm.addProperty("tmeLoginType", type);

        JsonObject req = new JsonObject();
        req.addProperty("module", module);
        req.addProperty("method", method);
        req.add("param", param);

        JsonObject payload = new JsonObject();
        payload.add("comm", comm);
        payload.add("req_0", req);

        JsonObject body = Http.request(MUSICU)
                .header("User-Agent", USER_AGENT).header("Referer", "https://y.qq.com/")
                .cookies(loginCookies()).json(payload).send().json("qqmusic");
        JsonObject result = Json.obj(body, "req_0");
        // Status comes from req_0.code, then from the top-level code, then -1 if neither is
        // present.
        long code = Json.num(result, "code", Json.num(body, "code", -1));
        if (code == 0) {
            JsonObject data = Json.obj(result, "data");
            // A missing data object becomes an empty one, so callers can read fields with
            // defaults.
            return data != null ? data : new JsonObject();
        }
        // These codes mean the stored session is no longer accepted.
        if (code == 1000 || code == 104400 || code == 104401) {
            throw new MusicException("QQ 音乐登录已失效，请重新扫码登录");
        }
        if (code == 104604) {
            // Rate limiting raises an exception with its extra flag set to true, unlike the other
            // errors.
            throw new MusicException("QQ 音乐操作过于频繁，请稍后再试", true);
        }
        throw new MusicException("QQ 音乐返回错误 " + code + ": " + Http.abbreviate(String.valueOf(result)));
    }

    /**
     * Returns an empty map when logged out; when logged in, the same uin and musickey are each
     * sent under two cookie names.
     */
    private Map<String, String> loginCookies() {
        Map<String, String> cookies = new LinkedHashMap<>();
        if (account.isLoggedIn()) {
            cookies.put("uin", account.uin());
            cookies.put("qqmusic_uin", account.uin());
            cookies.put("qm_keyst", account.musickey);
            cookies.put("qqmusic_key", account.musickey);
        }
        return cookies;
    }

    private long gtk() {
        // Logged-out requests use the bare seed 5381 as g_tk.
        return account.isLoggedIn() ? Hash33.of(account.musickey, 5381) : 5381;
    }

    private static JsonArray array(String value) {
        JsonArray a = new JsonArray();
        a.add(value);
        return a;
    }

    private static String stripTags(String s) {
        // Removes markup such as the highlight tags search results carry, e.g. "<em>Hi</em> "
        // becomes "Hi".
        return s.replaceAll("<[^>]*>", "").trim();
    }
}
