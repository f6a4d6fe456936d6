/*
 * Holds the shared logger and a replaceable debug switch; response logs a tagged response only
 * while the switch is on, capping the text at 4000 characters.
 */
package top.telrilio.jukeboxmuse.music;

import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MusicLog {

    public static final Logger LOGGER = LoggerFactory.getLogger("JukeboxMuse");

    /**
     * volatile so a supplier set on one thread is seen on others; it is evaluated again on every
     * call.
     */
    private static volatile BooleanSupplier debug = () -> false;

    private MusicLog() {
    }

    public static void setDebug(BooleanSupplier enabled) {
        debug = enabled;
    }

    public static boolean debug() {
        return debug.getAsBoolean();
    }

    public static void response(String tag, String text) {
        if (debug()) {
            LOGGER.info("[{}] -> {}", tag, text.length() > 4000 ? text.substring(0, 4000) + "..." : text);
        }
    }
}
