package top.telrilio.jukeboxmuse.qqmusic;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.UUID;

import top.telrilio.jukeboxmuse.music.AccountFile;
import top.telrilio.jukeboxmuse.music.Json;

/**
 * QQ Music login state.
 * Unless the credential data supplies a loginType, it is derived from the musickey prefix:
 *   "W_X..." -&gt; loginType=1
 *   otherwise -&gt; loginType=2
 */
public final class QqAccount {

    /** auto-generated GUID */
    public String guid = "";
    /** numeric musicid */
    public long musicid;
    /** musickey cookie value */
    public String musickey = "";
    /** string form of musicid */
    public String strMusicid = "";
    public String openid = "";
    public String accessToken = "";
    public String refreshToken = "";
    public String refreshKey = "";
    public String unionid = "";
    /** musickey expiry time */
    public long expiredAt;
    /** login type */
    public int loginType;
    /** cached display name */
    public String nickname = "";
    /** epoch millis */
    public long lastRefreshMs;

    /**
     * Not a stored value. load() sets it after reading and save() writes there, so an instance not
     * made by load() has no target.
     */
    private transient Path file;

    /** Load from disk; generates and saves a GUID when none is stored. */
    public static QqAccount load(Path file) {
        QqAccount a = AccountFile.load(file, QqAccount.class, QqAccount::new);
        a.file = file;
        // A missing GUID becomes 32 hex digits (a UUID without its four hyphens). It is saved at
        // once so it stays the same across loads.
        if (a.guid == null || a.guid.isEmpty()) {
            a.guid = UUID.randomUUID().toString().replace("-", "");
            a.save();
        }
        return a;
    }

    public boolean isLoggedIn() {
        return musicid != 0L && musickey != null && !musickey.isEmpty();
    }

    /** Returns the uin string (strMusicid if set, otherwise musicid). */
    public String uin() {
        return strMusicid != null && !strMusicid.isEmpty() ? strMusicid : String.valueOf(musicid);
    }

    /**
     * Update from a credential object; missing fields keep their current values.
     */
    public synchronized void update(JsonObject data) {
        musicid = Json.num(data, "musicid", musicid);
        musickey = Json.str(data, "musickey", musickey);
        strMusicid = Json.str(data, "str_musicid", strMusicid);
        openid = Json.str(data, "openid", openid);
        accessToken = Json.str(data, "access_token", accessToken);
        refreshToken = Json.str(data, "refresh_token", refreshToken);
        refreshKey = Json.str(data, "refresh_key", refreshKey);
        unionid = Json.str(data, "unionid", unionid);
        expiredAt = Json.num(data, "expired_at", expiredAt);
        // loginType: W_X... -> 1, otherwise 2
        loginType = (int) Json.num(data, "loginType", musickey.startsWith("W_X") ? 1L : 2L);
        // Stamped on every update, even when the data changes no field.
        lastRefreshMs = System.currentTimeMillis();
        save();
    }

    /**
     * guid and lastRefreshMs survive logout, so the stored GUID stays the same for the next login.
     */
    public synchronized void logout() {
        musicid = 0L;
        musickey = "";
        strMusicid = "";
        openid = "";
        accessToken = "";
        refreshToken = "";
        refreshKey = "";
        unionid = "";
        expiredAt = 0L;
        loginType = 0;
        nickname = "";
        save();
    }

    public synchronized void save() {
        AccountFile.save(file, this);
    }
}
