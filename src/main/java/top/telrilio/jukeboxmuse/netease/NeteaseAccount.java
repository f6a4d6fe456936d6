/*
 * Holds the persisted Netease login state, which is loaded and saved as one object through
 * AccountFile. load attaches the file path and makes sure a device id exists before returning.
 * logout and save are synchronized on the instance, which is the same lock NeteaseApi takes when
 * it writes these fields.
 */
package top.telrilio.jukeboxmuse.netease;

import java.nio.file.Path;

import top.telrilio.jukeboxmuse.music.AccountFile;

/**
 * 持久化的网易云登录态（凭据 + 缓存的用户信息）。网易云的凭据全是 cookie：
 * MUSIC_U 是会话、__csrf 是反 CSRF 令牌、deviceId 是个随机设备标识。
 */
public final class NeteaseAccount {

    public String deviceId = "";
    public String musicU = "";
    public String csrf = "";

    // 以下是缓存的用户信息
    public long userId;
    public String nickname = "";
    public int vipType;
    public long lastRefreshMs;

    /**
     * The path is transient, so it stays out of the saved file. It is set only by load, so an
     * instance built any other way has no path to save to.
     */
    private transient Path file;

    /** 从 file 加载；没有设备标识就生成一个随机的并落盘。 */
    public static NeteaseAccount load(Path file) {
        NeteaseAccount account = AccountFile.load(file, NeteaseAccount.class, NeteaseAccount::new);
        account.file = file;
        // Null counts as missing as well as empty, since the loaded file may hold either.
        if (account.deviceId == null || account.deviceId.isEmpty()) {
            account.deviceId = NeteaseCrypto.deviceId();
            account.save();
        }
        return account;
    }

    public boolean isLoggedIn() {
        return musicU != null && !musicU.isEmpty();
    }

    /** 清掉登录信息（保留设备标识），立刻落盘。 */
    public synchronized void logout() {
        // deviceId and lastRefreshMs are left as they are.
        musicU = "";
        csrf = "";
        userId = 0;
        nickname = "";
        vipType = 0;
        save();
    }

    /** 立刻落盘。 */
    public synchronized void save() {
        AccountFile.save(file, this);
    }
}
