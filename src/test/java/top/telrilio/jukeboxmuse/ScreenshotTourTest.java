/*
 * Starts a Fabric game with the screenshot tour turned on and waits up to 30 seconds for the four
 * tab screenshots. It then waits for the screen to close. Finally it checks that the screenshots
 * folder holds exactly those four files and that the account image has real content.
 */
package top.telrilio.jukeboxmuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.telrilio.jukeboxmuse.Game.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 20: with the property set, the tour saves one screenshot of each tab the player sees, then closes. */
class ScreenshotTourTest {

    @Test
    void savesEachTabOnce() throws Exception {
        System.setProperty("jukeboxmuse.screenshotTour", "1");
        start("fabric", false);
        try {
            Path shots = dir.resolve("screenshots");
            List<String> names = List.of("jukeboxmuse_now.png", "jukeboxmuse_search.png", "jukeboxmuse_queue.png",
                    "jukeboxmuse_account.png");
            long end = System.currentTimeMillis() + 30_000;
            // Polls every 100 ms; the deadline only bounds the wait, and the exact listing below
            // is what fails.
            while (!names.stream().allMatch(n -> Files.exists(shots.resolve(n))) && System.currentTimeMillis() < end) {
                sleep(100);
            }
            until(() -> host.client().gui.screen() == null);
            try (var files = Files.list(shots)) {
                // Both lists are sorted, so file order does not matter, but any extra or missing
                // file fails.
                assertEquals(names.stream().sorted().toList(), files.map(p -> p.getFileName().toString()).sorted().toList());
            }
            // A size above 1000 bytes rules out an empty or near-empty image.
            assertTrue(Files.size(shots.resolve("jukeboxmuse_account.png")) > 1000);
        } finally {
            stop();
        }
    }
}
