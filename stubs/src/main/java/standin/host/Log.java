// Stand-in host: what the game would show a player (chat, command feedback, action bar) printed to stdout and kept
// for the tests, which wait for a line to appear.
package standin.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public final class Log {
    private static final List<String> LINES = new CopyOnWriteArrayList<>();

    public static void line(String text) {
        LINES.add(text);
        System.out.println(text);
    }

    public static List<String> lines() {
        return List.copyOf(LINES);
    }

    /** The first line, from the start of the log, that matches; waits for one until the timeout. */
    public static String waitFor(Predicate<String> match, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String line : LINES) {
                if (match.test(line)) {
                    return line;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("No line matched within " + timeoutMs + " ms; log:\n" + String.join("\n", LINES));
    }
}
