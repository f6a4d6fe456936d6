/*
 * Adapts KugouApi to MusicProvider. Construction loads the saved account from the given file, and
 * that account answers the login, nickname, VIP and refresh-time queries. Search, song URL, lyric,
 * QR login and token refresh go straight to the API. prepare() registers the device only while no
 * dfid is stored. loginQr() must come first so loginCheck() can poll with its key.
 */
package top.telrilio.jukeboxmuse.kugou;

import java.nio.file.Path;
import java.util.List;

import top.telrilio.jukeboxmuse.common.LoginMethod;
import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.Song;
import top.telrilio.jukeboxmuse.music.MusicLog;
import top.telrilio.jukeboxmuse.music.MusicProvider;

public final class KugouProvider implements MusicProvider {

    private final KugouApi api;

    public KugouProvider(Path accountFile) {
        this.api = new KugouApi(KugouAccount.load(accountFile));
    }

    @Override
    public Platform platform() {
        return Platform.KUGOU;
    }

    @Override
    public boolean isLoggedIn() {
        return api.account().isLoggedIn();
    }

    @Override
    public String nickname() {
        return api.account().nickname;
    }

    @Override
    public boolean vip() {
        // Any positive vipType counts as VIP. Zero or negative does not.
        return api.account().vipType > 0;
    }

    @Override
    public void prepare() {
        // 已经有 dfid 就不用再注册设备。
        if (api.account().hasDfid()) {
            return;
        }
        try {
            // A failure is only logged, so startup continues, and a later prepare() call tries
            // again because no dfid was stored.
            api.registerDev();
            MusicLog.LOGGER.info("KuGou device registered, dfid={}", api.account().dfid);
        } catch (KugouException e) {
            MusicLog.LOGGER.warn("KuGou device registration failed: {}", e.getMessage());
        }
    }

    @Override
    public List<Song> search(String keyword, int page, int pageSize) throws KugouException {
        return api.search(keyword, page, pageSize);
    }

    @Override
    public String songUrl(Song song, String quality) throws KugouException {
        return api.songUrl(song, quality);
    }

    @Override
    public LyricText lyric(Song song) throws KugouException {
        return api.lyric(song);
    }

    @Override
    public LoginQr loginQr(LoginMethod method) throws KugouException {
        String key = api.qrKey();
        // The key stays in LoginQr so loginCheck() polls the same session, and qrContent builds
        // the text the QR code encodes.
        return new LoginQr(method, key, KugouApi.qrContent(key));
    }

    @Override
    public LoginStatus loginCheck(LoginQr qr) throws KugouException {
        // 二维码状态码：4 已确认，2 已扫码，0 已过期，其余都算还在等。
        return switch (api.qrCheck(qr.key())) {
            case 4 -> LoginStatus.SUCCESS;
            case 2 -> LoginStatus.SCANNED;
            case 0 -> LoginStatus.EXPIRED;
            default -> LoginStatus.WAITING;
        };
    }

    @Override
    public long lastRefreshMs() {
        return api.account().lastRefreshMs;
    }

    @Override
    public void refresh() throws KugouException {
        api.refreshToken();
    }

    @Override
    public void logout() {
        api.account().logout();
    }
}
