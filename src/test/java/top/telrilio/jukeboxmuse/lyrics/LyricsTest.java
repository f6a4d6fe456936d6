/*
 * Checks LRC parsing: timestamps with fractions and several tags per line, sorting by time, and
 * dropping metadata, untagged and empty lines. It also checks how translations are matched and how
 * indexAt finds the line for a time.
 */
package top.telrilio.jukeboxmuse.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

class LyricsTest {

    @Test
    void readsTimesFractionsAndSeveralTagsOnALine() {
        Lyrics lyrics = Lyrics.parse("""
                [ti:歌名]
                [ar:歌手]
                [00:01.5]one
                [00:02.1234][00:04]two
                [01:03:07]three
                [00:05]
                no tag here
                [00:06]x [00:07]y
                """);
        // Lines are sorted by time. [01:03:07] reads as 1 min 3 s 70 ms and comes last, and
        // fractions keep three digits, so .1234 gives 123 ms. Only leading tags count, so the
        // second tag on x's line stays in the text.
        assertEquals(List.of(
                new Lyrics.Line(1_500, "one", ""),
                new Lyrics.Line(2_123, "two", ""),
                new Lyrics.Line(4_000, "two", ""),
                new Lyrics.Line(6_000, "x [00:07]y", ""),
                new Lyrics.Line(63_070, "three", "")), lyrics.lines());
    }

    @Test
    void translationsMatchTheNearestLineWithin150Ms() {
        Lyrics lyrics = Lyrics.parse(
                "[00:01.00]a\n[00:02.00]b\n[00:03.00]c\n[00:04.00]d\n[00:05.00]e",
                "[00:01.10]甲\n[00:02.20]乙\n[00:03.00]//\n[00:04.00]D\n[00:04.90]戊");
        // a takes 甲 at 100 ms away and e takes 戊 at 100 ms away, while 乙 is 200 ms from b; the //
        // and D lines are dropped as well.
        assertEquals(List.of("甲", "", "", "", "戊"),
                lyrics.lines().stream().map(Lyrics.Line::translation).toList());
        // With no timed original line the result is the shared EMPTY instance, whatever the
        // translation holds.
        assertSame(Lyrics.EMPTY, Lyrics.parse("[ti:only tags]", "[00:01]甲"));
    }

    @Test
    void indexAtFindsTheLastLineStartedByThen() {
        Lyrics lyrics = Lyrics.parse("[00:01]a\n[00:02]b\n[00:03]c");
        // indexAt gives -1 before the first line starts, and past the last line it stays on the
        // last index.
        assertEquals(-1, lyrics.indexAt(999));
        assertEquals(0, lyrics.indexAt(1_000));
        assertEquals(1, lyrics.indexAt(2_999));
        assertEquals(2, lyrics.indexAt(60_000));
        assertEquals(-1, Lyrics.EMPTY.indexAt(5_000));
    }
}
