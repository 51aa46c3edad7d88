/*
 * Runs the Radio78969 screen against Device: setUp resets the device and starts the status server,
 * and tearDown closes the screen, stops the server and releases the device so no test sees
 * another's services or receivers. open builds the activity through its full start-up and waits
 * until the list shows rows. Playlist loading, info fetches and downloads run on real background
 * threads, so waits go through settleUntil, which polls the condition between slices of looper
 * time. The remaining helpers click views, pick context-menu items by group and read fields of the
 * track-info dialog. Rows are addressed by the JINGLE and LIVE indices of the expanded list.
 */
package net.mivorio.dev260045.app408352;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import net.mivorio.dev260045.app408352.stub.StatusServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The jobs of a station screen on Radio78969 (a bundled jingle, a live stream, a remote show), as the program joins it. */
@RunWith(RobolectricTestRunner.class)
public class Radio78969Test {
    private static final String P = "net.mivorio.dev260045.app408352.";
    private static final String FOLDER = "Radio78969/radio_playlist_408352_260045_78969";
    /**
     * The live row's address in the expanded list, as the sharing test expects it.
     */
    private static final String LIVE_URL = "http://localhost:18000/stream";
    /**
     * Row indices in the expanded list: 0 is the bundled jingle, 1 the live stream.
     */
    private static final int JINGLE = 0, LIVE = 1;

    private StatusServer server;
    private ActivityController<? extends Radio78969> controller;
    private Radio78969 radio;

    @Before
    public void setUp() throws IOException {
        Device.prepare();
        // Null when the port is already taken, hence the null check in tearDown.
        server = Device.serveStatus();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The screen goes through pause, stop and destroy before Device.release destroys the
            // services.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        Device.release();
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** Starts the screen (after closing the one open) and lets its list come in. */
    private void open(Class<? extends Radio78969> type) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(type).setup();
        radio = controller.get();
        settleUntil(() -> rows().getChildCount() > 0);
    }

    /** Lets time pass until done holds; background threads (manager, fetches, downloads) run in real time. */
    private static void settleUntil(BooleanSupplier done) {
        // At most 200 rounds of 100 ms, 20 s of looper time; the assert after the loop fails the
        // test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Device.settle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private RecyclerView rows() {
        return radio.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private void press(int id) {
        radio.findViewById(id).performClick();
        // Each click is followed by 500 ms so the service commands it queued run and the screen
        // updates.
        Device.settle(500);
    }

    /** How the elapsed time shows over one and a half seconds. */
    private Set<Integer> timeVisibilities() {
        Set<Integer> seen = new HashSet<>();
        // Six samples 250 ms apart gather the distinct visibilities of the elapsed time; a
        // blinking time yields both VISIBLE and INVISIBLE.
        for (int i = 0; i < 6; i++) {
            Device.settle(250);
            seen.add(radio.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    private ContextMenuBuilder contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        // The row fills a hand-built ContextMenuBuilder, giving the test the row's menu items
        // without a long press.
        rows().getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private void choose(int group, int row) {
        ContextMenuBuilder menu = contextMenu(row);
        // The first item in the group is passed to onContextItemSelected; a row offering none
        // fails the test with its row and group.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                radio.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("row " + row + " offers no group " + group);
    }

    private Dialog trackInfo(int row) {
        choose(6, row);
        // Waits for the screen's showingTrackInfo flag, then takes the last dialog Robolectric
        // recorded.
        settleUntil(() -> radio.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /** A field of the track-info dialog, null when hidden. */
    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returning null for a hidden field lets tests check absence with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsTitleAndTheRowsItsManagerExpandedAndSaved() {
        open(Radio78969.class);
        assertEquals("Radio 78969", radio.getTitle().toString());
        assertEquals(3, rows().getChildCount());
        assertEquals("Live", ((TextView) rows().getChildAt(LIVE).findViewById(R.id.title_text)).getText().toString());
        // Saving may finish after the rows appear, so the test waits for SAVED before checking the
        // saved file.
        settleUntil(() -> Radio78969_PlaylistManager.getStatus(radio) == PlaylistStatus.SAVED);
        assertTrue(radio.getFileStreamPath("Radio78969_playlist.json").exists());
    }

    @Test
    public void aStationOfBundledAssetsOnlyShowsItsRowsAtOnceWithoutItsManager() {
        // Built without open or any settling: the two rows must already be present after setup,
        // and the loop drains every recorded start to check that none targets a PlaylistManager.
        ActivityController<Radio78932> assetsOnly = Robolectric.buildActivity(Radio78932.class).setup();
        assertEquals(2, ((RecyclerView) assetsOnly.get().findViewById(R.id.recycler)).getChildCount());
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(started.getComponent().getClassName().endsWith("PlaylistManager"));
        }
        assetsOnly.pause().stop().destroy();
    }

    @Test
    public void playsPausesWithABlinkingTimeResumesSkipsAndStops() {
        open(Radio78969.class);
        AudioService audio = Device.service(AudioService.class);
        rows().getChildAt(JINGLE).performClick();
        // The click queues a start for AudioService, which Device.settle delivers.
        Device.settle(500);
        assertTrue(audio.isPlaying());
        assertEquals("Station Jingle", text(R.id.track_title));

        press(R.id.pause);
        assertTrue(audio.isPaused());
        // While paused the elapsed time blinks, so both visibilities appear; once playing again,
        // only VISIBLE does.
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), timeVisibilities());

        press(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(Set.of(View.VISIBLE), timeVisibilities());

        press(R.id.next);
        assertEquals("Live", text(R.id.track_title));
        press(R.id.prev);
        assertEquals("Station Jingle", text(R.id.track_title));
        press(R.id.stop);
        assertTrue(audio.isStopped());
        // After stop, the title is empty and the time reads 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aTrackTheScreenWasStartedToPlayStaysPausedAcrossARotation() {
        ActivityController<Radio78985> assetsOnly = Robolectric.buildActivity(Radio78985.class,
                new Intent(RuntimeEnvironment.getApplication(), Radio78985.class).putExtra("AutoPlayTrack", 0)).setup();
        AudioService audio = Device.service(AudioService.class);
        settleUntil(audio::isPlaying);
        assetsOnly.get().findViewById(R.id.pause).performClick();
        Device.settle(500);
        assetsOnly.recreate();
        Device.settle(500);
        assertTrue(audio.isPaused());
        assetsOnly.pause().stop().destroy();
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptTheirIndicatorsToastAndGoToCurrentTrackAnswers() {
        open(Radio78969.class);
        rows().getChildAt(JINGLE).performClick();
        Device.settle(500);
        // Menu choices change the modes on the playlist the service is playing, not on a copy the
        // screen keeps.
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        Playlist playing = Device.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        shadowOf(radio).clickMenuItem(R.id.goto_current_track);
        assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        open(Radio78969.class);
        // Reopening the screen shows the modes were stored as enum names in preferences named P +
        // "AudioActivity".
        SharedPreferences prefs = radio.getSharedPreferences(P + "AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // Starting from ALL_TRACKS, the first click on the repeat indicator toasts
        // repeating_current_song and the second repeating_all_songs; a shuffle indicator click
        // from SHUFFLE toasts that shuffle is off.
        press(R.id.indicator_repeat);
        assertEquals(radio.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        press(R.id.indicator_repeat);
        assertEquals(radio.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        press(R.id.indicator_shuffle);
        assertEquals(radio.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheLiveEntryShowsTheStatusServersPage() {
        open(Radio78969.class);
        Dialog dialog = trackInfo(LIVE);
        assertTrue(dialog.isShowing());
        String br = System.lineSeparator();
        // The title field joins the row title and the song the server reports with two line
        // separators.
        assertEquals("Live" + br + br + "Stand-in Artist - Stand-in Song, with comma", field(dialog, R.id.title_text));
        String status = field(dialog, R.id.shoutcast_text);
        // The status text begins with the online string and ends with the formatted 128 bitrate.
        assertTrue(status, status.startsWith(radio.getString(R.string.metadata_status_online)));
        assertTrue(status, status.endsWith(radio.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfTheBundledEntryShowsItsTagsAndComesBackAfterRotation() {
        // Mapping every file descriptor to the key "jingle" makes the added metadata apply to the
        // bundled track; no album is added, so that field stays hidden and reads null.
        DataSource.setFileDescriptorTransform((fd, offset) -> "jingle");
        ShadowMediaMetadataRetriever.addMetadata("jingle", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("jingle", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open(Radio78969.class);
        Dialog dialog = trackInfo(JINGLE);
        assertEquals("The Band", field(dialog, R.id.artist_text));
        assertEquals("2019", field(dialog, R.id.year_text));
        assertNull(field(dialog, R.id.album_text));

        controller.recreate();
        radio = controller.get();
        Device.settle(500);
        assertTrue(radio.showingTrackInfo);
        radio.showDialog(2); // as the framework restores a managed dialog; Robolectric's shadow keeps none
        Dialog again = ShadowDialog.getLatestDialog();
        // The dialog after recreation is a new object rebuilt from the restored state, with the
        // same title, artist and description.
        assertNotSame(dialog, again);
        assertEquals("Station Jingle", field(again, R.id.title_text));
        assertEquals("The Band", field(again, R.id.artist_text));
        assertEquals(field(dialog, R.id.description_text), field(again, R.id.description_text));
    }

    @Test
    public void rotatingWhileTrackInfoIsFetchedBeforeTheListIsBackStillShowsTheInfo() {
        open(Radio78969.class);
        // Track info is requested and the screen recreated at once, so the fetch is still running
        // when the new instance comes up without its list.
        choose(6, JINGLE);
        controller.recreate();
        radio = controller.get();
        radio.showDialog(3); // as the framework restores the managed dialog, before the list is loaded again
        settleUntil(() -> radio.showingTrackInfo);
        assertEquals("Station Jingle", field(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void withTheServerDownTrackInfoShowsTheTitleOnlyAndTheUrlIsRemembered() throws IOException {
        int closedPort;
        // Port 0 lets the system pick a free port; once the socket closes nothing listens there,
        // so connections to the url are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://localhost:" + closedPort + "/stream";
        // The saved list the manager loads: one live entry whose server is down.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(Radio78969.class.getName(), FOLDER)
                .addTracks(new String[] {url}, new String[] {"Live"}, new String[] {""}, new String[] {"stream"}).build())
                .save(RuntimeEnvironment.getApplication(), "Radio78969_playlist.json");
        open(Radio78969.class);
        Dialog dialog = trackInfo(0);
        assertEquals("Live", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        // The failed address is remembered in lastBad7Html, and asking again for the same row
        // starts no new infoTask.
        assertEquals(url, radio.lastBad7Html);

        choose(6, 0);
        assertNull("not fetched again", radio.infoTask);
    }

    @Test
    public void sharesATrackWithItsUrl() {
        open(Radio78969.class);
        choose(4, LIVE);
        Intent sent = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to", the row title and the row's URL, separated by spaces.
        assertEquals("Listening to Live " + LIVE_URL, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesWithTheSpinnerShowingMeanwhile() {
        open(Radio78969.class);
        MenuItem refresh = shadowOf(radio).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(radio).clickMenuItem(R.id.refresh);
        // While the expansion runs, the refresh item's action view stays expanded; peek leaves the
        // queued EXPAND start for Device to run.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(P + "Radio78969.PlaylistManager.action.EXPAND",
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
        settleUntil(() -> !refresh.isActionViewExpanded()
                && Radio78969_PlaylistManager.getStatus(radio) == PlaylistStatus.SAVED);
    }

    @Test
    public void nextBeforeTheListHasComeInSaysThereIsNoPlaylist() {
        // Built without open, so no time passes and no list has arrived when next is pressed.
        controller = Robolectric.buildActivity(Radio78969.class).setup();
        radio = controller.get();
        press(R.id.next);
        assertEquals(radio.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    /** The screen with its frame hooks recorded and its parent screens set by the test. */
    public static class Framed extends Radio78969 {
        /**
         * Static so a test can set it before the activity is built.
         */
        static String[] parents = {};
        final List<String> hooks = new ArrayList<>();

        @Override
        protected void setContentView() {
            hooks.add("content");
            super.setContentView();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            hooks.add("create");
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
            hooks.add("swatch");
            super.onToolbarSwatchReady(swatchColor, toolbarColor);
        }

        @Override
        public void onDelayedAdLoad() {
            hooks.add("ad");
            super.onDelayedAdLoad();
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    @Test
    public void frameCallsTheHooksInOrderAndGoesUpOnlyToAReachableParent() {
        Framed.parents = new String[] {P + "Radio_MainMenu"};
        open(Framed.class);
        // 2000 ms lets the delayed ad hook run; "content" precedes "create" because super.onCreate
        // sets the content before the override records "create".
        Device.settle(2000);
        assertEquals(List.of("content", "create", "swatch", "ad"), ((Framed) radio).hooks);
        // With only the main menu as a parent there is no up arrow, and home starts nothing.
        assertEquals(0, radio.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(radio).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(radio).getNextStartedActivity());

        Framed.parents = new String[] {P + "Radio_MainMenu", Radio78969.class.getName()};
        open(Framed.class);
        // Once Radio78969 is listed as a parent, up is shown, and home starts Radio78969 and
        // finishes this screen.
        assertTrue((radio.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(radio).clickMenuItem(android.R.id.home);
        assertEquals(Radio78969.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(radio.isFinishing());
    }
}
