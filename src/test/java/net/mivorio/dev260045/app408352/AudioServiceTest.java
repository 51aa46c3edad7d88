/*
 * Drives AudioService directly under Robolectric: each test sends start commands through send,
 * which calls onStartCommand and then drains the main looper so queued player callbacks and local
 * broadcasts land before anything is asserted. setUp gives every media source a fixed length,
 * builds a three-track playlist and hands it to the service. It also records every state or error
 * broadcast in events, in arrival order, so tests compare the exact sequence the service went
 * through. assertTrack checks the playlist index, the service's current item and its playing flag
 * together, since all three must agree after a skip.
 */
package net.mivorio.dev260045.app408352;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix of the action, extra and class names, so P + "extra.STATE" gives a full extra
     * key.
     */
    private static final String P = "net.mivorio.dev260045.app408352.";
    private static final String URL = "http://localhost/";

    private AudioService service;
    private Playlist list;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) makes every source last 1000 ms and prepare with no delay, so one
        // second of looper time ends exactly one track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // One receiver takes both actions: a state broadcast contributes its state extra and an
        // error broadcast contributes its message, so both kinds land in one ordered list.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                events.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        // Three tracks at URL + "a", "b" and "c", titled A to C, with empty descriptions and type
        // "file"; their indices run 0 to 2.
        list = new Playlist.PlaylistExpander(P + "Radio78991", "Radio78991").addTracks(
                new String[] {URL + "a", URL + "b", URL + "c"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
        service.setPlaylist(list);
    }

    private void send(String action, int track) {
        // Commands that ignore the track pass -1; every call reuses start id 1.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", track), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertTrack(int index) {
        assertEquals(index, list.getCurrentIndex());
        assertEquals(list.getItem(index), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playPauseResumeStopBroadcastEachState() {
        send(service.getPlayAction(), 1);
        // The foreground notification's PendingIntent is unwrapped to the intent it would launch,
        // which must open the playlist owner's class with fromNotification set and without
        // AutoPlayTrack.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(P + "Radio78991", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertFalse(open.hasExtra("AutoPlayTrack"));

        send(service.getPauseAction(), -1);
        // The resume after the pause shows up in events as a bare "Playing" with no "Preparing"
        // before it, unlike the first play.
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), -1);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), events);
    }

    @Test
    public void nextAndPreviousWithoutRepeatStayAtTheEnds() {
        send(service.getPlayAction(), 2);
        // Next at the last index 2 and Previous at index 0 leave the index unchanged and add no
        // broadcasts, so events hold only the two plays.
        send(service.getNextAction(), -1);
        assertTrack(2);
        send(service.getPlayAction(), 0);
        send(service.getPreviousAction(), -1);
        assertTrack(0);
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), events);
    }

    @Test
    public void completionAdvancesOrStops() {
        send(service.getPlayAction(), 1);
        // 1000 ms matches the track length, so track 1 completes and the service advances to 2 on
        // its own; the next 1000 ms ends the last track, and with repeat off the service stops
        // with no current item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrack(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void failedSourceStopsWithError() {
        // Robolectric throws the IOException when the service sets URL + "a" as the data source,
        // so playback ends with "Stopped" and then the formatted error message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "a"), new IOException());
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(List.of("Preparing", "Stopped", service.getString(R.string.error_reading_asset, URL + "a")), events);
    }

    @Test
    public void deferredPlayWaitsForItsPlaylist() {
        // The play names a playlist id other than the one set in setUp, so the service holds the
        // request instead of playing.
        Intent play = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", P + "Radio78950");
        service.onStartCommand(play, 0, 1);
        Playlist other = new Playlist.PlaylistExpander(P + "Radio78950", "Radio78950").addTracks(
                new String[] {URL + "x", URL + "y"}, new String[] {"X", "Y"},
                new String[] {"", ""}, new String[] {"file", "file"}).build();
        // onPlaylistLoaded is static; a list with a different id must not release the held play,
        // which is why the service is still stopped here.
        AudioService.onPlaylistLoaded(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        // Only the playlist whose id matches the request replaces the service's playlist and
        // starts its track 1.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, service.getPlaylist());
        assertEquals(other.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}
