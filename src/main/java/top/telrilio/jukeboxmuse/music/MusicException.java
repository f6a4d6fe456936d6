/*
 * A checked failure from a music service that carries a flag marking cases where the user must
 * pass a verification; the one-argument constructor sets that flag to false.
 */
package top.telrilio.jukeboxmuse.music;

public class MusicException extends Exception {

    private final boolean verificationRequired;

    public MusicException(String message) {
        this(message, false);
    }

    public MusicException(String message, boolean verificationRequired) {
        super(message);
        this.verificationRequired = verificationRequired;
    }

    public boolean verificationRequired() {
        return this.verificationRequired;
    }
}
