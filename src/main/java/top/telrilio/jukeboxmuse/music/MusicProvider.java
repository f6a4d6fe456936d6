/*
 * Contract for one music service backend: login state, search, playable URLs, lyrics, QR login and
 * session refresh. prepare does nothing unless overridden. loginCheck takes the LoginQr that
 * loginQr returned. LyricText.EMPTY holds empty strings, which Lyrics.parse turns into
 * Lyrics.EMPTY.
 */
package top.telrilio.jukeboxmuse.music;

import java.util.List;

import top.telrilio.jukeboxmuse.common.LoginMethod;
import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.Song;

public interface MusicProvider {

    record LyricText(String lrc, String translation) {
        public static final LyricText EMPTY = new LyricText("", "");
    }

    record LoginQr(LoginMethod method, String key, String content) {
    }

    enum LoginStatus {
        WAITING, SCANNED, SUCCESS, EXPIRED, REFUSED
    }

    Platform platform();

    boolean isLoggedIn();

    String nickname();

    boolean vip();

    default void prepare() {
    }

    List<Song> search(String keyword, int page, int pageSize) throws MusicException;

    String songUrl(Song song, String quality) throws MusicException;

    LyricText lyric(Song song) throws MusicException;

    LoginQr loginQr(LoginMethod method) throws MusicException;

    LoginStatus loginCheck(LoginQr qr) throws MusicException;

    long lastRefreshMs();

    void refresh() throws MusicException;

    void logout();
}
