// Stand-in for QQ Music's servers and its QQ / WeChat sign-in: ptlogin2, graph.qq.com, musicu.fcg, c6.y.qq.com, open.weixin.qq.com.
package standin.music;

import com.google.gson.*;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.imageio.ImageIO;

import standin.music.Catalog.Song;
import standin.music.Platforms.Account;

import static standin.music.Netease.num;
import static standin.music.Netease.str;
import static standin.music.Platforms.obj;

/**
 * Routes each request by host plus path to fixed answers for QQ's QR sign-in, graph.qq.com's OAuth
 * step, WeChat's QR connect page and QQ Music's musicu and profile calls, keeping QR states,
 * tokens and accounts in Platforms. A QQ sign-in runs in this order: ptqrshow sets the qrsig
 * cookie, ptqrlogin is polled, check_sig spends ptsigx for the p_skey cookie, authorize turns
 * p_skey into a one-use code, and musicu's QQLogin trades that code for a musickey.
 */
final class QqMusic {
    private static final String STREAM = "https://isure.stream.qqmusic.qq.com/";

    static void api(Platforms.Req r) throws Exception {
        switch (r.host + r.path) {
            case "ssl.ptlogin2.qq.com/ptqrshow" -> {
                Platforms.Qr qr = Platforms.newQr("qq");
                r.setCookie("qrsig", qr.key, "ptlogin2.qq.com");
                r.send(200, "image/png", qrPng("https://txz.qq.com/p?k=" + qr.key + "&f=" + r.q("appid")));
            }
            case "ssl.ptlogin2.qq.com/ptqrlogin" -> {
                String qrsig = r.cookies.getOrDefault("qrsig", "");
                if (!r.q("ptqrtoken").equals(String.valueOf(hash33(qrsig, 0)))) {
                    r.send(400, "text/plain", "bad ptqrtoken".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Platforms.Qr qr = Platforms.qr("qq", qrsig);
                Account user = Platforms.USERS.get("qq");
                r.text("application/javascript", switch (qr == null ? "expired" : qr.state()) {
                    case "waiting" -> ptuiCB("66", "", "二维码未失效。", "");
                    case "scanned" -> ptuiCB("67", "", "二维码认证中。", "");
                    case "refused" -> ptuiCB("68", "", "本次登录已被拒绝", "");
                    case "confirmed" -> ptuiCB("0", "https://ssl.ptlogin2.graph.qq.com/check_sig?pttype=1&uin=" + user.id()
                            + "&service=ptqrlogin&nodirect=0&ptsigx=" + qr.grant
                            + "&s_url=https%3A%2F%2Fgraph.qq.com%2Foauth2.0%2Flogin_jump&ptlang=2052&ptredirect=100&aid=" + r.q("aid")
                            + "&daid=" + r.q("daid") + "&pt_3rd_aid=" + r.q("pt_3rd_aid"),
                            "登录成功！", user.nickname());
                    default -> ptuiCB("65", "", "二维码已失效。", "");
                });
            }
            case "ssl.ptlogin2.graph.qq.com/check_sig" -> {
                // ptsigx is spent here and turned into the p_skey cookie.
                Account user = Platforms.TOKENS.remove(r.q("ptsigx"));
                if (user != null && user.platform().equals("qq") && r.q("uin").equals(String.valueOf(user.id()))) {
                    r.setCookie("p_skey", Platforms.issue(user, ""), "graph.qq.com");
                    r.setCookie("p_uin", "o0" + user.id(), "graph.qq.com");
                    r.setCookie("uin", "o0" + user.id(), "qq.com");
                    r.setCookie("skey", "@" + Platforms.hex(5), "qq.com");
                }
                r.redirect(r.q("s_url"));
            }
            case "graph.qq.com/oauth2.0/authorize" -> {
                Map<String, String> form = r.formBody();
                String pSkey = r.cookies.getOrDefault("p_skey", "");
                Account user = Platforms.account(pSkey, "qq");
                if (user == null || !form.getOrDefault("g_tk", "").equals(String.valueOf(hash33(pSkey, 5381)))) {
                    r.send(403, "text/plain", "not signed in (p_skey, g_tk)".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String uri = form.getOrDefault("redirect_uri", "https://y.qq.com/");
                r.redirect(uri + (uri.contains("?") ? "&" : "?") + "code=" + Platforms.issue(user, "")
                        + "&state=" + form.getOrDefault("state", ""));
            }
            case "u.y.qq.com/cgi-bin/musicu.fcg" -> musicu(r);
            case "c6.y.qq.com/rsc/fcgi-bin/fcg_get_profile_homepage.fcg" -> {
                Account user = Platforms.account(r.cookies.get("qqmusic_key"), "qq", "wechat");
                r.json(user == null ? obj("code", 1000, "msg", "not logged in")
                        : obj("code", 0, "data", obj("creator", obj("nick", user.nickname(), "uin", String.valueOf(user.id())))));
            }
            case "open.weixin.qq.com/connect/qrconnect" -> {
                String uuid = Platforms.newQr("wechat").key;
                r.text("text/html", "<!DOCTYPE html><html><head><title>微信登录</title></head><body>"
                        + "<img class=\"qrcode\" src=\"/connect/qrcode/" + uuid + "\"/>"
                        + "<script src=\"https://lp.open.weixin.qq.com/connect/l/qrconnect?uuid=" + uuid + "\"></script></body></html>");
            }
            case "lp.open.weixin.qq.com/connect/l/qrconnect" -> {
                // Answered at once (408 = still waiting) rather than held as a long poll.
                Platforms.Qr qr = Platforms.qr("wechat", r.q("uuid"));
                String state = qr == null ? "expired" : qr.state();
                String code = switch (state) {
                    case "waiting" -> "408";
                    case "scanned" -> "404";
                    case "confirmed" -> "405";
                    case "refused" -> "403";
                    default -> "402";
                };
                r.text("application/javascript", "window.wx_errcode=" + code + ";window.wx_code='"
                        + (state.equals("confirmed") ? qr.grant : "") + "';");
            }
            default -> r.send(404, "text/plain", new byte[0]);
        }
    }

    /** POST JSON {comm, req_0 {module, method, param}} -> {code 0, req_0 {code, data}}. */
    private static void musicu(Platforms.Req r) throws Exception {
        if (Platforms.risky("qq")) {
            r.json(obj("code", 0, "req_0", obj("code", 104604, "data", new JsonObject())));
            return;
        }
        JsonObject body = r.jsonBody();
        // Only the req_0 entry is read and answered here, whereas the real musicu.fcg takes any
        // number of request entries under any names in one body and answers each under its own
        // name.
        JsonObject comm = body.getAsJsonObject("comm"), req = body.getAsJsonObject("req_0");
        JsonObject param = req.getAsJsonObject("param");
        String key = r.cookies.getOrDefault("qqmusic_key", comm == null ? "" : str(comm, "authst"));
        Account user = Platforms.account(key, "qq", "wechat");
        int code = 0;
        JsonObject data = new JsonObject();
        switch (str(req, "module") + "." + str(req, "method")) {
            case "QQConnectLogin.LoginServer.QQLogin" -> {
                Account a = Platforms.TOKENS.remove(str(param, "code"));
                if (a != null && a.platform().equals("qq")) data = credentials(a);
                else code = 500003;
            }
            case "music.login.LoginServer.Login" -> {
                // With a code: WeChat sign-in. Without: refresh (loginMode 2) of the musickey sent, which is replaced.
                boolean wx = param.has("code");
                Account a = Platforms.TOKENS.remove(str(param, wx ? "code" : "musickey"));
                if (a != null && a.platform().matches(wx ? "wechat" : "qq|wechat")) data = credentials(a);
                else code = wx ? 500003 : 1000;
            }
            case "music.search.SearchCgiService.DoSearchForQQMusicDesktop" -> {
                List<Song> found = Catalog.search("qq", str(param, "query"));
                long per = num(param, "num_per_page", 10), page = num(param, "page_num", 1);
                JsonArray list = new JsonArray();
                for (Song s : Catalog.page(found, (page - 1) * per, per)) {
                    JsonArray singer = new JsonArray();
                    singer.add(obj("name", s.singer()));
                    list.add(obj("mid", s.mid(), "id", s.id(), "name", s.name(), "title", s.name(), "singer", singer,
                            "album", obj("id", s.albumId(), "mid", s.albumMid(), "name", s.album()),
                            "file", obj("media_mid", s.media()), "interval", s.seconds(), "pay", obj("pay_play", s.vip() ? 1 : 0)));
                }
                data = obj("body", obj("song", obj("list", list)), "meta", obj("sum", found.size(), "curpage", page, "perpage", per));
            }
            case "music.vkey.GetVkey.UrlGetVkey" -> {
                String mid = param.getAsJsonArray("songmid").get(0).getAsString();
                String file = param.getAsJsonArray("filename").get(0).getAsString();
                Song s = Catalog.find("qq", x -> x.mid().equals(mid));
                boolean allowed = s != null && file.matches("[A-Z]\\d{3}" + s.media() + "\\.mp3") && (!s.vip() || user != null && user.vip());
                String purl = allowed ? file + "?guid=" + str(param, "guid") + "&vkey=" + Platforms.hex(32) + "&uin="
                        + str(param, "uin") + "&fromtag=120032" : "";
                JsonArray info = new JsonArray(), sip = new JsonArray();
                info.add(obj("songmid", mid, "filename", file, "purl", purl));
                sip.add(STREAM);
                data = obj("midurlinfo", info, "sip", sip);
            }
            case "music.musichallSong.PlayLyricInfo.GetPlayLyricInfo" -> {
                Song s = Catalog.find("qq", x -> x.mid().equals(str(param, "songMID")));
                data = obj("songID", s == null ? 0 : s.id(), "lyric", s == null ? "" : base64(s.lrc()), "trans", s == null ? "" : base64(s.tlrc()));
            }
            default -> code = 500001;
        }
        r.json(obj("code", 0, "req_0", obj("code", code, "data", code == 0 ? data : new JsonObject())));
    }

    /** A new musickey (WeChat's start with W_X) and the rest of the sign-in answer. */
    private static JsonObject credentials(Account a) {
        boolean wx = a.platform().equals("wechat");
        return obj("musicid", a.id(), "musickey", Platforms.issue(a, wx ? "W_X" : "Q_H_L_"), "str_musicid", String.valueOf(a.id()),
                "openid", Platforms.hex(16), "access_token", Platforms.hex(16), "refresh_token", Platforms.hex(16),
                "refresh_key", Platforms.hex(16), "unionid", wx ? Platforms.hex(14) : "",
                "expired_at", System.currentTimeMillis() / 1000 + 7 * 86400);
    }

    private static String ptuiCB(String code, String url, String message, String nick) {
        return "ptuiCB('" + code + "','0','" + url + "','0','" + message + "', '" + nick + "')";
    }

    static long hash33(String text, long seed) {
        long h = seed;
        for (int i = 0; i < text.length(); i++) h += (h << 5) + text.charAt(i);
        return h & 0x7fffffff;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The QR code as a PNG, 3 pixels a module, with zxing's quiet zone. */
    private static byte[] qrPng(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        BufferedImage img = new BufferedImage(m.getWidth() * 3, m.getHeight() * 3, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, m.get(x / 3, y / 3) ? 0xFF000000 : 0xFFFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
