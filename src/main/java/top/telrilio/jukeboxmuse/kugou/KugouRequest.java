/*
 * Builds, signs and sends one request to an HTTP gateway through a fluent builder. The static get
 * and post create a request, and the chained setters record the base URL, query params, headers,
 * body and signing mode. send merges defaults taken from the account with the caller's params, may
 * add a derived key, and signs the pairs plus body with MD5. It then issues the call through one
 * shared HttpClient. json decodes the reply as a JSON object and turns error fields into
 * KugouException, reading the ssa flag that send stores from the response headers.
 */
package top.telrilio.jukeboxmuse.kugou;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import top.telrilio.jukeboxmuse.music.Json;
import top.telrilio.jukeboxmuse.music.MusicLog;

public final class KugouRequest {
    /**
     * Sent as the default appid and clientver params, and appid also feeds the key digest; package
     * visibility lets other classes here read them.
     */
    static final int APPID = 1005;
    static final int CLIENTVER = 20489;
    static final int SRCAPPID = 2919;
    private static final String ANDROID_SALT = "YOUR_ANDROID_SALT";
    private static final String WEB_SALT = "YOUR_WEB_SALT";
    private static final String SIGN_KEY_SALT = "YOUR_SIGN_KEY_SALT";
    private static final String USER_AGENT = "Android15-1070-11083-46-0-DiscoveryDRADProtocol-wifi";
    /**
     * One client is shared by every request: a 10-second connect timeout, and redirects followed
     * except HTTPS to HTTP; send adds a 15-second per-request timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Selects the salt and ordering of the signature: ANDROID sorts by key, WEB sorts the whole
     * key=value strings.
     */
    public enum Sign {
        ANDROID,
        WEB
    }

    private String baseUrl = "https://gateway.kugou.com";
    private final String path;
    private boolean post;
    /**
     * Insertion order becomes the query-string order, and a repeated key replaces the earlier
     * value in place.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String body = "";
    private String contentType = "application/json";
    private Sign sign = Sign.ANDROID;
    private boolean clearDefaultParams;
    private boolean encryptKey;
    private String dfidOverride;
    /**
     * Written by each send from the response's ssa-code header and read by json afterwards, so it
     * describes this instance's latest response.
     */
    private boolean ssa;

    private KugouRequest(String path) {
        this.path = path;
    }

    public static KugouRequest get(String path) {
        return new KugouRequest(path);
    }

    public static KugouRequest post(String path) {
        KugouRequest r = new KugouRequest(path);
        r.post = true;
        return r;
    }

    public KugouRequest base(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public KugouRequest param(String key, Object value) {
        this.params.put(key, value);
        return this;
    }

    public KugouRequest router(String router) {
        this.headers.put("x-router", router);
        return this;
    }

    public KugouRequest body(String body) {
        this.body = body;
        return this;
    }

    /**
     * Unlike body, this also switches Content-Type; either body is signed even for GET, but only
     * POST sends it.
     */
    public KugouRequest formBody(String body) {
        this.body = body;
        this.contentType = "application/x-www-form-urlencoded";
        return this;
    }

    public KugouRequest sign(Sign sign) {
        this.sign = sign;
        return this;
    }

    /**
     * send then omits dfid, mid, uuid, appid, clientver, clienttime, token and userid, leaving
     * only caller params, key and signature.
     */
    public KugouRequest clearDefaultParams() {
        this.clearDefaultParams = true;
        return this;
    }

    /**
     * The key digest reads hash, appid, mid and userid from the merged params, so the caller must
     * supply hash via param.
     */
    public KugouRequest encryptKey() {
        this.encryptKey = true;
        return this;
    }

    /**
     * Used only when the account has no dfid; with neither, "-" is sent.
     */
    public KugouRequest dfidIfMissing(String dfid) {
        this.dfidOverride = dfid;
        return this;
    }

    public JsonObject json(KugouAccount account) throws KugouException {
        String text = new String(send(account), StandardCharsets.UTF_8);
        MusicLog.response("kugou " + path, text);
        JsonElement element;
        try {
            element = JsonParser.parseString(text);
        } catch (Exception e) {
            throw new KugouException("响应不是 JSON: " + abbreviate(text));
        }
        if (!element.isJsonObject()) {
            throw new KugouException("响应格式异常: " + abbreviate(text));
        }
        JsonObject obj = element.getAsJsonObject();
        // status 0 and a non-zero error_code both count as failures; for example
        // {"status":1,"error_code":0} passes, while {"status":0} fails with code 0.
        boolean statusError = obj.has("status") && obj.get("status").isJsonPrimitive() && obj.get("status").getAsInt() == 0;
        boolean legacyError = obj.has("error_code") && obj.get("error_code").isJsonPrimitive()
                && obj.get("error_code").getAsInt() != 0;
        if (statusError || legacyError) {
            int code = obj.has("error_code") && obj.get("error_code").isJsonPrimitive()
                    ? obj.get("error_code").getAsInt() : 0;
            // Message falls back from error_msg to err_msg, then to the first 200 characters of
            // the body.
            String msg = Json.str(obj, "error_msg", Json.str(obj, "err_msg", abbreviate(text)));
            // An "ssa-code" header on the last response marks a risk-control challenge
            if (ssa) {
                // The true flag lets callers tell a verification challenge from an ordinary error
                // code.
                throw new KugouException("酷狗触发了安全验证（风控），请稍后再试", code, true);
            }
            throw new KugouException("酷狗返回错误 " + code + ": " + msg, code, false);
        }
        return obj;
    }

    public byte[] send(KugouAccount account) throws KugouException {
        String dfid = account.hasDfid() ? account.dfid : (this.dfidOverride != null ? this.dfidOverride : "-");
        // Seconds, not milliseconds; the same value goes into the query and the header unless a
        // param overrides it.
        long clienttime = System.currentTimeMillis() / 1000;

        Map<String, Object> all = new LinkedHashMap<>();
        if (!this.clearDefaultParams) {
            all.put("dfid", dfid);
            all.put("mid", account.mid);
            all.put("uuid", "-");
            all.put("appid", APPID);
            all.put("clientver", CLIENTVER);
            all.put("clienttime", clienttime);
            if (account.token != null && !account.token.isEmpty()) {
                all.put("token", account.token);
            }
            if (account.userid != 0) {
                all.put("userid", account.userid);
            }
        }
        // Applied after the defaults, so a caller param with the same name overrides a default but
        // keeps the default's position.
        all.putAll(this.params);
        if (this.encryptKey) {
            Object userid = all.get("userid");
            all.put("key", KugouCrypto.md5(all.get("hash") + SIGN_KEY_SALT + all.get("appid")
                    + all.get("mid") + (userid == null ? 0 : userid)));
        }

        // Signs every pair collected so far, including key, using the raw unencoded values;
        // signature itself is excluded because it is added last.
        all.put("signature", this.sign == Sign.WEB ? signWeb(all, this.body) : signAndroid(all, this.body));

        // Encoding happens only after signing; URLEncoder turns spaces into "+".
        String query = all.entrySet().stream()
                .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));

        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(this.baseUrl + this.path + "?" + query))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", USER_AGENT);
        this.headers.forEach(builder::header);
        builder.header("dfid", dfid)
                .header("clienttime", String.valueOf(all.getOrDefault("clienttime", clienttime)))
                .header("mid", account.mid)
                .header("kg-rc", "1")
                .header("kg-thash", "5d816a0")
                .header("kg-rec", "1")
                .header("kg-rf", "B9EDA08A64250DEFFBCADDEE00F8F25F");

        if (this.post) {
            builder.header("Content-Type", this.contentType)
                    .POST(HttpRequest.BodyPublishers.ofString(this.body, StandardCharsets.UTF_8));
        } else {
            builder.GET();
        }
        HttpResponse<byte[]> response;
        try {
            response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (Exception e) {
            throw new KugouException("网络请求失败: " + e.getMessage());
        }
        // Set before the status check, so an error response still updates the flag json reads.
        this.ssa = response.headers().firstValue("ssa-code").isPresent();
        // Only 4xx and 5xx fail here; 3xx responses were already followed by the client.
        if (response.statusCode() >= 400) {
            throw new KugouException("HTTP " + response.statusCode() + ": "
                    + abbreviate(new String(response.body(), StandardCharsets.UTF_8)));
        }
        return response.body();
    }

    /**
     * Keys sorted, pairs joined with no separator, then the body, all wrapped in the salt; params
     * {b=2,a=1} with empty body hash salt+"a=1b=2"+salt.
     */
    static String signAndroid(Map<String, Object> params, String body) {
        String joined = params.keySet().stream()
                .sorted()
                .map(k -> k + "=" + params.get(k))
                .collect(Collectors.joining());
        return KugouCrypto.md5(ANDROID_SALT + joined + body + ANDROID_SALT);
    }

    static String signWeb(Map<String, Object> params, String body) {
        List<String> pairs = new ArrayList<>();
        params.forEach((k, v) -> pairs.add(k + "=" + v));
        // Sorting whole strings can differ from sorting keys: keys "a" and "a-b" give "a-b=2"
        // before "a=1", because '-' sorts before '='.
        pairs.sort(null);
        return KugouCrypto.md5(WEB_SALT + String.join("", pairs) + body + WEB_SALT);
    }

    /**
     * Keeps error messages short: text over 200 characters is cut to 200 plus "...".
     */
    private static String abbreviate(String text) {
        return text.length() > 200 ? text.substring(0, 200) + "..." : text;
    }
}
