/*
 * Tests Radio78969_PlaylistManager by calling onHandleIntent on the test thread through handle,
 * which then drains the main looper so the manager's local broadcasts reach a receiver that
 * records each one as "ACTION:STATUS". Every request carries the same file name and track resource
 * arrays, with saving after expansion switched on, and differs only in action and maximum age. The
 * manager's current playlist is static, so tests set it before an expand, and tearDown clears it
 * so none leaks into the next test. The status read back through getStatus persists across
 * requests, and tests check it after each step.
 */
package net.mivorio.dev260045.app408352;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * substring(B.length()) strips this prefix, leaving names such as PLAYLIST_LOADED.
     */
    private static final String B = Radio78969_PlaylistManager.ACTION_PREFIX + ".broadcast.";
    private static final String FILE = "Radio78969_playlist.json";

    private Radio78969_PlaylistManager manager;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Radio78969_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        // IntentFilter rejects an intent carrying any category the filter lacks, so the default
        // category is listed for broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(B + action);
        }
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Radio78969_PlaylistManager.EXTRA_STATUS);
                // A not-loaded broadcast with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED:NOT_FOUND"; a broadcast without a status is recorded as the
                // bare action.
                broadcasts.add(intent.getAction().substring(B.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Radio78969_PlaylistManager.setCurrentPlaylist(null);
    }

    private void handle(String action, long maxAge) {
        // maxAge is in milliseconds: 86400000 is 24 × 60 × 60 × 1000, one day, while 1 makes any
        // saved file stale after a short sleep.
        Intent intent = new Intent(action).putExtra(Radio78969_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Radio78969_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge)
                .putExtra(Radio78969_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio78969_track_files)
                .putExtra(Radio78969_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio78969_track_titles)
                .putExtra(Radio78969_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio78969_track_descriptions)
                .putExtra(Radio78969_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio78969_track_types)
                .putExtra(Radio78969_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        manager.onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
    }

    private Playlist.PlaylistExpander shell() {
        // An expander with no tracks and its id and folder set by hand, which the expand request
        // fills from the resource arrays.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(manager);
        shell.id = "Radio78969";
        shell.name = "Radio78969/radio_playlist_408352_260045_78969";
        return shell;
    }

    @Test
    public void loadExpandSaveBroadcastTheirStatusAndKeepItInPrefs() throws Exception {
        // The first load finds no file and reports NOT_FOUND; the expand then saves because
        // SAVE_AFTER_EXPANDING is set, giving EXPANDED and SAVED.
        handle(Radio78969_PlaylistManager.ACTION_LOAD, 86400000L);
        Playlist.PlaylistExpander shell = shell();
        Radio78969_PlaylistManager.setCurrentPlaylist(shell.build());
        handle(Radio78969_PlaylistManager.ACTION_EXPAND, 0);
        assertEquals(PlaylistStatus.SAVED, Radio78969_PlaylistManager.getStatus(manager));
        Radio78969_PlaylistManager.setCurrentPlaylist(null);
        // With the current playlist cleared, this load must read the file saved by the expand,
        // which is one day from going stale.
        handle(Radio78969_PlaylistManager.ACTION_LOAD, 86400000L);
        assertEquals(PlaylistStatus.FRESH, Radio78969_PlaylistManager.getStatus(manager));
        Playlist loaded = Radio78969_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.size());
        // The expander's name comes back as the loaded playlist's folder.
        assertEquals(shell.name, loaded.folder);
        assertEquals(AudioItem.AudioType.STREAM, loaded.getItem(1).type);
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age of the next load, so
        // that load reports STALE.
        Thread.sleep(5);
        handle(Radio78969_PlaylistManager.ACTION_LOAD, 1);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE"), broadcasts);
        assertEquals(PlaylistStatus.STALE, Radio78969_PlaylistManager.getStatus(manager));
    }

    @Test
    public void expandOrSaveWithoutAPlaylistIsAnError() {
        Radio78969_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, expand and save each send their own ERROR status, and the
        // stored status ends as the later one.
        handle(Radio78969_PlaylistManager.ACTION_EXPAND, 0);
        handle(Radio78969_PlaylistManager.ACTION_SAVE, 0);
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"), broadcasts);
        assertEquals(PlaylistStatus.ERROR_SAVING, Radio78969_PlaylistManager.getStatus(manager));
    }

    @Test
    public void aBrokenFileAndAnExpandAfterACancelEndOnceInTheirOwnStatus() throws Exception {
        // A file that isn't a playlist makes the load fail with ERROR_LOADING rather than
        // NOT_FOUND.
        try (OutputStream out = manager.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        handle(Radio78969_PlaylistManager.ACTION_LOAD, 86400000L);
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio78969_PlaylistManager.getStatus(manager));
        // The cancel arrives through onStartCommand rather than onHandleIntent, and the expand
        // handled after it ends as CANCELLED_EXPANDING with a single broadcast.
        manager.onStartCommand(new Intent(Radio78969_PlaylistManager.ACTION_CANCEL), 0, 1);
        Radio78969_PlaylistManager.setCurrentPlaylist(shell().build());
        handle(Radio78969_PlaylistManager.ACTION_EXPAND, 0);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "ERROR:CANCELLED_EXPANDING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio78969_PlaylistManager.getStatus(manager));
    }

    @Test
    public void anExpandHandsTheExpandedListToAPlayWaitingForIt() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // The play names playlist "Radio78969" before any such list is loaded and carries no track
        // index; the expanded list later reaches it and starts at item 0.
        audio.onStartCommand(new Intent(audio.getPlayAction())
                .putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", "Radio78969"), 0, 1);
        Radio78969_PlaylistManager.setCurrentPlaylist(shell().build());
        handle(Radio78969_PlaylistManager.ACTION_EXPAND, 0);
        Playlist expanded = Radio78969_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded, audio.getPlaylist());
        assertEquals(expanded.getItem(0), audio.getCurrentItem());
        assertTrue(audio.isPlaying());
    }
}
