/*
 * Turns LRC-style timed text into an immutable, time-sorted list of lines, and can attach a
 * translation to each line. parse runs timed on both texts, then pairs each original line with the
 * nearest translation line within 150 ms, using one index that only moves forward. indexAt
 * binary-searches the sorted times to find the line active at a playback position.
 */
package top.telrilio.jukeboxmuse.lyrics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Lyrics {

    /**
     * An empty translation means none; translated() checks exactly that.
     */
    public record Line(long timeMs, String text, String translation) {
        public boolean translated() {
            return !this.translation.isEmpty();
        }
    }

    /**
     * Matches [mm:ss], [mm:ss.ff] and [mm:ss:ff], with any number of digits in each group.
     */
    private static final Pattern TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?]");
    private static final long MATCH_TOLERANCE_MS = 150;

    public static final Lyrics EMPTY = new Lyrics(List.of());

    private final List<Line> lines;

    private Lyrics(List<Line> lines) {
        this.lines = lines;
    }

    public static Lyrics parse(String lrc) {
        return parse(lrc, "");
    }

    public static Lyrics parse(String lrc, String translationLrc) {
        List<Line> original = timed(lrc);
        // Translations alone never produce lines: no timed original lines means EMPTY.
        if (original.isEmpty()) {
            return EMPTY;
        }
        List<Line> translations = timed(translationLrc);

        List<Line> lines = new ArrayList<>(original.size());
        int j = 0;
        // Both lists are sorted, so j only moves forward; on a tie it moves to the later entry.
        // For a line at 1150 with translations at 1000 and 1200, j lands on 1200, which is 50 ms
        // away and so is used.
        for (Line line : original) {
            // Advance to the translation line closest in time to this line
            while (j + 1 < translations.size()
                    && Math.abs(translations.get(j + 1).timeMs() - line.timeMs())
                    <= Math.abs(translations.get(j).timeMs() - line.timeMs())) {
                j++;
            }
            String t = "";
            if (j < translations.size()
                    && Math.abs(translations.get(j).timeMs() - line.timeMs()) <= MATCH_TOLERANCE_MS) {
                t = translations.get(j).text();
                // A "//" entry, or one equal to the original text ignoring case, is dropped so
                // translated() stays false.
                if (t.equals("//") || t.equalsIgnoreCase(line.text())) {
                    t = "";
                }
            }
            lines.add(new Line(line.timeMs(), line.text(), t));
        }
        return new Lyrics(List.copyOf(lines));
    }

    private static List<Line> timed(String lrc) {
        if (lrc == null || lrc.isBlank()) {
            return List.of();
        }
        List<Line> lines = new ArrayList<>();
        // Splits on both LF and CRLF endings.
        for (String raw : lrc.split("\\r?\\n")) {
            Matcher m = TAG.matcher(raw);
            List<Long> times = new ArrayList<>();
            int end = 0;
            // Only tags chained from the start of the line count; a tag after the text stays in
            // the text. "[00:01.5][00:03]Hi" yields "Hi" at 1500 and at 3000.
            while (m.find() && m.start() == end) {
                long min = Long.parseLong(m.group(1));
                long sec = Long.parseLong(m.group(2));
                String frac = m.group(3);
                // The fraction is padded or cut to three digits: "5" gives 500 ms, "50" gives 500,
                // "1234" gives 123.
                long ms = frac == null ? 0 : Long.parseLong((frac + "00").substring(0, 3));
                times.add(min * 60_000 + sec * 1000 + ms);
                end = m.end();
            }
            String text = raw.substring(end).trim();
            // Tag-only lines are skipped, and untagged lines add nothing because times is empty.
            if (text.isEmpty()) {
                continue;
            }
            for (long t : times) {
                lines.add(new Line(t, text, ""));
            }
        }
        // List.sort is stable, so lines with equal times keep their file order.
        lines.sort(Comparator.comparingLong(Line::timeMs));
        return lines;
    }

    public List<Line> lines() {
        return this.lines;
    }

    public boolean isEmpty() {
        return this.lines.isEmpty();
    }

    /**
     * Returns the last index whose time is at or before the position, or -1 before the first line
     * or when there are no lines; with times 0, 5000 and 9000, position 6000 gives 1.
     */
    public int indexAt(long positionMs) {
        int lo = 0;
        int hi = this.lines.size() - 1;
        int found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (this.lines.get(mid).timeMs() <= positionMs) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found;
    }
}
