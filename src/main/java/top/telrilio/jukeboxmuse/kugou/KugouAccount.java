package top.telrilio.jukeboxmuse.kugou;

import java.nio.file.Path;

import top.telrilio.jukeboxmuse.music.AccountFile;

/**
 * 持久化的酷狗登录态。guid / mid 是本机的设备标识，第一次加载时生成并落盘；
 * dfid 由设备注册换来；token + userid 是登录凭据。
 */
public final class KugouAccount {

    public String guid = "";
    public String mid = "";
    public String dfid = "";
    public String token = "";
    public long userid;

    // 以下是缓存的用户信息
    public String nickname = "";
    public int vipType;
    public long lastRefreshMs;

    /**
     * transient keeps the path out of the saved file; load sets it.
     */
    private transient Path file;

    /** 从 file 加载；没有设备标识就生成 guid 和对应的 mid 并落盘。 */
    public static KugouAccount load(Path file) {
        KugouAccount account = AccountFile.load(file, KugouAccount.class, KugouAccount::new);
        account.file = file;
        if (account.guid == null || account.guid.isEmpty() || account.mid == null || account.mid.isEmpty()) {
            if (account.guid == null || account.guid.isEmpty()) {
                account.guid = KugouCrypto.guid();
            }
            // mid is always derived from the guid, so the two stay in step.
            account.mid = KugouCrypto.calculateMid(account.guid);
            account.save();
        }
        return account;
    }

    public boolean hasDfid() {
        return dfid != null && !dfid.isEmpty();
    }

    public boolean isLoggedIn() {
        return token != null && !token.isEmpty() && userid != 0;
    }

    /** 清掉登录信息（保留 guid、mid、dfid 这些设备标识），立刻落盘。 */
    public synchronized void logout() {
        token = "";
        userid = 0;
        nickname = "";
        vipType = 0;
        save();
    }

    /** 立刻落盘。 */
    public synchronized void save() {
        AccountFile.save(file, this);
    }
}
