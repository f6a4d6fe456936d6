/*
 * KuGou's MusicProvider error. It adds a numeric error code, 0 when built from a message alone,
 * and passes the verification flag to MusicException.
 */
package top.telrilio.jukeboxmuse.kugou;

import top.telrilio.jukeboxmuse.music.MusicException;

public class KugouException extends MusicException {

    private final int errorCode;

    public KugouException(String message) {
        this(message, 0, false);
    }

    public KugouException(String message, int errorCode, boolean verificationRequired) {
        super(message, verificationRequired);
        this.errorCode = errorCode;
    }

    public int errorCode() {
        return errorCode;
    }
}
