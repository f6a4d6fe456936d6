/*
 * Checks how ClientState ranks a song: playing over queued over pending over none. Pending marks
 * match by platform and by id regardless of case, and they expire after about four seconds.
 */
package top.telrilio.jukeboxmuse.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.QueueEntry;
import top.telrilio.jukeboxmuse.common.Song;

class ClientStateTest {

    /**
     * Only the platform and id take part in matching here; the other fields are fillers.
     */
    private static Song song(Platform platform, String id) {
        return new Song(platform, id, "", 0, 0, "歌", "", "", 1000, false, "");
    }

    @Test
    void trackStateRanksPlayingOverQueuedOverPending() {
        Song song = song(Platform.KUGOU, "ABC");
        ClientState.markPending(song);
        // Pending entries are kept by platform and lower-cased id.
        assertEquals(ClientState.TrackState.PENDING, ClientState.trackState(song(Platform.KUGOU, "abc")));
        assertEquals(ClientState.TrackState.NONE, ClientState.trackState(song(Platform.QQ, "abc")));
        // Queued outranks the pending mark still held for the same song.
        ClientState.queue = List.of(new QueueEntry(song, "Dev"));
        assertEquals(ClientState.TrackState.QUEUED, ClientState.trackState(song));
        ClientState.nowPlaying = new QueueEntry(song(Platform.KUGOU, "abc"), "Dev");
        assertEquals(ClientState.TrackState.PLAYING, ClientState.trackState(song));
        // After reset the recent pending mark no longer counts, so reset clears pending marks
        // along with the queue and now playing.
        ClientState.reset();
        assertEquals(ClientState.TrackState.NONE, ClientState.trackState(song));
    }

    @Test
    void pendingLastsFourSeconds() throws InterruptedException {
        Song song = song(Platform.NETEASE, "1");
        ClientState.markPending(song);
        // 3.5 s is inside the window and 4.1 s is past it, so the limit lies between them.
        Thread.sleep(3_500);
        assertEquals(ClientState.TrackState.PENDING, ClientState.trackState(song));
        Thread.sleep(600);
        assertEquals(ClientState.TrackState.NONE, ClientState.trackState(song));
    }
}
