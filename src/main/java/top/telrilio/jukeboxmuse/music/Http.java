/*
 * Builds one request per instance through chained calls, then send turns it into a java.net.http
 * request on a single shared client. query appends to the URL in call order, header and cookie
 * fill ordered maps, and form or json sets the body. Whichever of form or json is called last
 * wins, and having a body switches the method from GET to POST. send maps timeouts to
 * TimeoutException and other I/O errors and interruption to MusicException, and it also throws for
 * status 400 and above, so callers see only responses below 400, redirects included. Response
 * wraps the raw bytes with text, JSON, cookie and header readers.
 */
package top.telrilio.jukeboxmuse.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 一个小的链式 HTTP 客户端：拼 query、header、cookie，可选表单或 JSON 请求体（有请求体即 POST）。
 * 不跟随重定向，调用方要自己读 Location。
 */
public final class Http {

    /**
     * The 10 s connect timeout is separate from the per-request timeout set in send; since
     * redirects are never followed, a 3xx comes back with its Location readable through
     * Response.header.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private final StringBuilder url;
    /**
     * Insertion order is kept, so headers go out in call order; putting the same name again
     * replaces the value but keeps its first position.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> cookies = new LinkedHashMap<>();
    /**
     * Stays null until form or json is called; send relies on that null to send a GET.
     */
    private String body;
    private String contentType;
    private int timeoutSeconds = 15;

    private Http(String url) {
        this.url = new StringBuilder(url);
    }

    public static Http request(String url) {
        return new Http(url);
    }

    /** Appends a URL-encoded query parameter, in call order. */
    public Http query(String key, Object value) {
        url.append(url.indexOf("?") < 0 ? '?' : '&').append(encode(key)).append('=').append(encode(String.valueOf(value)));
        return this;
    }

    public Http header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Cookies are sent as given, not encoded; a later value for the same name replaces the earlier. */
    public Http cookie(String name, String value) {
        cookies.put(name, value);
        return this;
    }

    public Http cookies(Map<String, String> cookies) {
        // Names already set are overwritten, so feeding in an earlier Response.cookies() map
        // refreshes matching cookies and keeps the others.
        this.cookies.putAll(cookies);
        return this;
    }

    /** URL-encoded form body; makes the request a POST. */
    public Http form(Map<String, ?> fields) {
        // Fields are joined in the map's own iteration order, e.g. {a=1, b="x y"} gives a=1&b=x+y.
        body = fields.entrySet().stream()
                .map(e -> encode(e.getKey()) + "=" + encode(String.valueOf(e.getValue())))
                .collect(Collectors.joining("&"));
        contentType = "application/x-www-form-urlencoded";
        return this;
    }

    /** JSON body; makes the request a POST. */
    public Http json(JsonObject json) {
        body = json.toString();
        contentType = "application/json";
        return this;
    }

    /** Whole-request timeout, 15 s unless set (the WeChat long poll needs more). */
    public Http timeout(int seconds) {
        timeoutSeconds = seconds;
        return this;
    }

    public Response send() throws MusicException {
        HttpRequest.Builder builder;
        try {
            // URI.create rejects a malformed URL, such as one with an unencoded space in its path,
            // with IllegalArgumentException, which is reported here as a MusicException.
            builder = HttpRequest.newBuilder(URI.create(url.toString()));
        } catch (IllegalArgumentException e) {
            throw new MusicException("请求地址无效: " + url);
        }
        // Covers the wait for the response, not just the connect; a request that overruns it
        // surfaces as HttpTimeoutException below.
        builder.timeout(Duration.ofSeconds(timeoutSeconds));
        headers.forEach(builder::header);
        if (!cookies.isEmpty()) {
            // Sent as one header, e.g. "sid=abc; uid=7", with values exactly as stored.
            builder.header("Cookie", cookies.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("; ")));
        }
        if (body != null) {
            // contentType is always set together with body by form or json, so it is never null
            // here.
            builder.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        }
        HttpResponse<byte[]> response;
        try {
            response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (HttpTimeoutException e) {
            // HttpTimeoutException extends IOException, so this catch has to come before the
            // IOException one; TimeoutException is itself a MusicException, so callers that need
            // to tell a timeout apart must catch it first.
            throw new TimeoutException("请求超时: " + host());
        } catch (IOException e) {
            // HttpClient's connection errors often carry no message; the class name says enough.
            throw new MusicException("网络请求失败（" + host() + "）: "
                    + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching InterruptedException cleared, so code
            // further up the thread still sees it.
            Thread.currentThread().interrupt();
            throw new MusicException("网络请求被中断");
        }
        // Built before the status check so the error branch can read the body text.
        Response r = new Response(response);
        if (response.statusCode() >= 400) {
            throw new MusicException("服务器返回 HTTP " + response.statusCode() + ": " + abbreviate(r.text()));
        }
        return r;
    }

    private String host() {
        String u = url.toString();
        int q = u.indexOf('?');
        return q < 0 ? u : u.substring(0, q);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Limits error text to 200 characters plus "...". */
    public static String abbreviate(String text) {
        // E.g. a 250-character body becomes its first 200 characters plus "...", 203 in all; text
        // of exactly 200 is returned unchanged.
        return text.length() > 200 ? text.substring(0, 200) + "..." : text;
    }

    /** 一次请求的结果。 */
    public static final class Response {

        private final HttpResponse<byte[]> response;

        private Response(HttpResponse<byte[]> response) {
            this.response = response;
        }

        public byte[] body() {
            return response.body();
        }

        public String text() {
            // Always decoded as UTF-8, whatever charset the Content-Type header names.
            return new String(response.body(), StandardCharsets.UTF_8);
        }

        /** Parses the body as a JSON object; the text goes to the debug log under tag first. */
        public JsonObject json(String tag) throws MusicException {
            String text = text();
            MusicLog.response(tag, text);
            try {
                // Malformed text throws a RuntimeException subclass, and a valid array or
                // primitive is not an object; both cases fall through to the throw below.
                JsonElement e = JsonParser.parseString(text);
                if (e.isJsonObject()) {
                    return e.getAsJsonObject();
                }
            } catch (RuntimeException ignored) {
            }
            throw new MusicException("响应不是 JSON: " + abbreviate(text));
        }

        /** Name to value of every Set-Cookie; attributes (Path, Expires, …) are dropped. */
        public Map<String, String> cookies() {
            Map<String, String> map = new LinkedHashMap<>();
            for (String c : response.headers().allValues("Set-Cookie")) {
                // E.g. "sid=abc; Path=/; HttpOnly" gives the pair "sid=abc", so sid maps to abc;
                // eq > 0 skips pairs with no '=' or an empty name, and a later header with the
                // same name replaces an earlier one.
                String pair = c.split(";", 2)[0];
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            return map;
        }

        /** First value of the header, or "" when absent. */
        public String header(String name) {
            // HttpHeaders matches names case-insensitively, so "location" and "Location" find the
            // same value.
            return response.headers().firstValue(name).orElse("");
        }
    }

    /** 请求超时（长轮询里表示还没有结果）。 */
    public static final class TimeoutException extends MusicException {

        public TimeoutException(String message) {
            super(message);
        }
    }
}
