/*
 * Checks Playlist's index movement with no service involved: list(n) builds n tracks, the first as
 * an asset and the rest as files, and the tests step through them with next and previous.
 * AUTOMATIC stands for advancing at a track's end and MANUAL for a user skip, and the two differ
 * at the ends of the list under each repeat mode. Shuffle is checked for visiting every track once
 * and for retracing its order.
 */
package net.mivorio.dev260045.app408352;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import net.mivorio.dev260045.app408352.Playlist.AdvanceMode;
import net.mivorio.dev260045.app408352.Playlist.RepeatMode;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist list(int n) {
        String[] files = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            // The file names double as titles and descriptions in the addTracks call below.
            files[i] = "t" + i + ".mp3";
            types[i] = i == 0 ? "asset" : "file";
        }
        return new Playlist.PlaylistExpander("owner", "Radio1/key").addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist p = list(3);
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(AdvanceMode.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        // With repeat off, an automatic advance past the last track leaves no current item, and a
        // manual next from that state restarts at index 0.
        p.next(AdvanceMode.AUTOMATIC);
        assertNull(p.getCurrentItem());
        p.next(AdvanceMode.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK keeps an automatic advance on the same track, but manual moves still stop at
        // the ends instead of wrapping.
        p.repeatMode = RepeatMode.ONE_TRACK;
        p.next(AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(AdvanceMode.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: past index 2 to 0, and back from 0 to 2.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.next(AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = list(6);
        // Shuffling from index 4, six automatic steps visit all six indices once, then the index
        // becomes -1.
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            played.add(p.getCurrentIndex());
            p.next(AdvanceMode.AUTOMATIC);
        }
        assertEquals(6, played.size());
        assertEquals(-1, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from the end returns to the last shuffled track, a manual next
        // from there wraps to 4 where the order began, and previous goes back again.
        p.previous();
        int last = p.getCurrentIndex();
        p.next(AdvanceMode.MANUAL);
        assertEquals(4, p.getCurrentIndex());
        p.previous();
        assertEquals(last, p.getCurrentIndex());
    }
}
