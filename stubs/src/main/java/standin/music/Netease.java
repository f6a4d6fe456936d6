// Stand-in for NetEase Cloud Music's eapi server (interface.music.163.com): QR sign-in, account, search, song url, lyric.
package standin.music;

import com.google.gson.*;

import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.music.Catalog.Song;
import standin.music.Platforms.Account;

import static standin.music.Platforms.obj;

final class Netease {
    private static final byte[] KEY = "e82ckenh8dichen8".getBytes(StandardCharsets.US_ASCII);

    /** POST /eapi/...: the form field params decrypts to "/api/path-36cd479b6b5-{json}-36cd479b6b5-md5". */
    static void api(Platforms.Req r) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        String[] parts = new String(aes.doFinal(HexFormat.of().parseHex(r.formBody().getOrDefault("params", ""))),
                StandardCharsets.UTF_8).split("-36cd479b6b5-");
        JsonObject data = JsonParser.parseString(parts[1]).getAsJsonObject();
        if (Platforms.risky("netease")) {
            r.json(obj("code", -460, "message", "网络太拥挤，请稍候再试！"));
            return;
        }
        String musicU = r.cookies.get("MUSIC_U");
        if (musicU == null && data.get("header") instanceof JsonObject h) musicU = str(h, "MUSIC_U");
        Account user = Platforms.account(musicU, "netease");
        // A session this server did not issue (or no longer knows) is not signed in.
        if (musicU != null && !musicU.isEmpty() && user == null && !parts[0].startsWith("/api/login/")) {
            r.json(obj("code", 301, "message", "需要登录"));
            return;
        }
        JsonObject out = obj("code", 200);
        switch (parts[0]) {
            case "/api/login/qrcode/unikey" -> out.addProperty("unikey", Platforms.newQr("netease").key);
            case "/api/login/qrcode/client/login" -> {
                Platforms.Qr qr = Platforms.qr("netease", str(data, "key"));
                // NetEase has no refusal code: a refused code is spent, like an expired one.
                String state = qr == null ? "expired" : qr.state();
                switch (state) {
                    case "waiting" -> out = obj("code", 801, "message", "等待扫码");
                    case "scanned" -> out = obj("code", 802, "message", "授权中", "nickname", Platforms.USERS.get("netease").nickname());
                    case "confirmed" -> {
                        out = obj("code", 803, "message", "授权登陆成功");
                        r.setCookie("MUSIC_U", qr.grant, ".music.163.com");
                        r.setCookie("__csrf", Platforms.hex(16), ".music.163.com");
                    }
                    default -> out = obj("code", 800, "message", "二维码不存在或已过期");
                }
            }
            case "/api/nuser/account/get" -> {
                out.add("account", user == null ? null : obj("id", user.id(), "vipType", user.vip() ? 11 : 0));
                out.add("profile", user == null ? null : obj("userId", user.id(), "nickname", user.nickname()));
            }
            case "/api/cloudsearch/pc" -> {
                List<Song> found = Catalog.search("netease", str(data, "s"));
                JsonArray songs = new JsonArray();
                for (Song s : Catalog.page(found, num(data, "offset", 0), num(data, "limit", 30))) {
                    JsonArray ar = new JsonArray();
                    ar.add(obj("id", 0, "name", s.singer()));
                    songs.add(obj("id", s.id(), "name", s.name(), "ar", ar, "dt", s.seconds() * 1000L, "fee", s.vip() ? 1 : 8,
                            "al", obj("id", s.albumId(), "name", s.album(), "picUrl", "https://p1.music.126.net/album/" + s.albumId() + ".jpg")));
                }
                out.add("result", obj("songCount", found.size(), "songs", songs));
            }
            case "/api/song/enhance/player/url/v1" -> {
                JsonArray list = new JsonArray();
                for (var e : JsonParser.parseString(str(data, "ids")).getAsJsonArray()) {
                    Song s = Catalog.find("netease", x -> x.id() == e.getAsLong());
                    boolean exhigh = "exhigh".equals(str(data, "level"));
                    if (s == null) {
                        list.add(obj("id", e.getAsLong(), "url", null, "code", 404, "type", null, "freeTrialInfo", null));
                        continue;
                    }
                    // A VIP song for a signed-out or non-VIP account: only a trial clip.
                    boolean trial = s.vip() && (user == null || !user.vip());
                    list.add(obj("id", s.id(), "url", "https://m701.music.126.net/" + Platforms.hex(8) + "/" + s.file(),
                            "br", exhigh ? 320000 : 128000, "code", 200, "type", "mp3", "fee", s.vip() ? 1 : 8,
                            "freeTrialInfo", trial ? obj("start", 0, "end", Math.min(30, s.seconds())) : null));
                }
                out.add("data", list);
            }
            case "/api/song/lyric" -> {
                Song s = Catalog.find("netease", x -> String.valueOf(x.id()).equals(str(data, "id")));
                if (s == null || s.lrc().isEmpty()) out.addProperty("nolyric", true);
                else {
                    out.add("lrc", obj("version", 1, "lyric", s.lrc()));
                    out.add("tlyric", obj("version", s.tlrc().isEmpty() ? 0 : 1, "lyric", s.tlrc()));
                }
            }
            default -> out = obj("code", 404, "message", "no such api " + parts[0]);
        }
        r.json(out);
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    static long num(JsonObject o, String key, long def) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsLong() : def;
    }
}
