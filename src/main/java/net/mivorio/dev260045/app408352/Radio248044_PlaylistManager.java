/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome both as a local broadcast and as a status name persisted in private
 * shared preferences. onHandleIntent dispatches on the intent action: loading goes through
 * loadPlaylist and a Playlist.PlaylistLoader, expansion through a Playlist.PlaylistExpander, and
 * saving through savePlaylist. The static currentPlaylist is shared by all of these. It is set
 * when a load or expand succeeds and read by expand and save, so those actions need an earlier
 * load or a setCurrentPlaylist call. Cancel requests are caught in onStartCommand on the main
 * thread, which is why the worker-owned fields are volatile.
 */
package net.mivorio.dev260045.app408352;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass to load and save playlists asynchronously (i.e. in the background).
 */
public class Radio248044_PlaylistManager extends IntentService {

    /**
     * Action names all begin with the string returned by getActionPrefix, so receivers can match
     * them by that prefix.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.action.CANCEL";

    /**
     * Broadcast for every failure or cancellation. It carries the status name under EXTRA_STATUS,
     * so receivers can tell the cause apart.
     */
    private static final String BROADCAST_ERROR =
        "net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
    "net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    		"net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.PLAYLIST_SAVED";


    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix does
     * not cover them.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum playlist age in milliseconds. A value of zero or less turns off the staleness check
     * in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds the last status under the key "STATUS",
     * shared by saveStatus and readStatus.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app408352.Radio248044.PlaylistManager";

    // These fields store a reference to the loader/expander so the process can be cancelled
    // (by stopping the IntentService).
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by loadPlaylist and also by savePlaylist. onDestroy therefore checks the SAVING status
     * before cancelling it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set by a cancel request, it stays true for the lifetime of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives individual service instances and is visible to other components
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Builds a load request with max age 0, so any successfully read playlist counts as FRESH
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String xmlFilenameOrUrl) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio248044_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, xmlFilenameOrUrl);
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);
        return intent;
    }

    public Radio248044_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Radio248044_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent can arrive when the system restarts the service, so it is ignored.
        if (intent == null) return;

        final String action = intent.getAction();


        if (ACTION_LOAD.equals(action)) {
            saveStatus(PlaylistStatus.LOADING);
            final String xmlFilenameOrUrl = intent.getStringExtra(EXTRA_FILENAME);
            // The default 86400000 ms equals one day. Intents from createLoadIntent always carry 0
            // instead.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            // A missing or empty source never reaches the loader. It is reported as ERROR_LOADING
            // with no filename extra when null.
            if (xmlFilenameOrUrl == null || "".equals(xmlFilenameOrUrl)) {
                saveStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(xmlFilenameOrUrl, null);
            } else {
                Playlist playlist = loadPlaylist(xmlFilenameOrUrl, maxAge);

                // Cancellation is checked after the load returns because onStartCommand can flip
                // these flags on the main thread while loadPlaylist runs. A cancelled load is
                // reported as CANCELLED_LOADING even if a playlist came back.
                if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(xmlFilenameOrUrl, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(xmlFilenameOrUrl, playlist);
                } else {
                    // loadPlaylist has already saved the reason (STALE, NOT_FOUND or ERROR_LOADING),
                    // and that status goes out with this broadcast.
                    broadcastPlaylistNotLoaded(xmlFilenameOrUrl);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on a snapshot of currentPlaylist, so a concurrent setCurrentPlaylist
            // does not change the source mid-expansion.
            saveStatus(PlaylistStatus.EXPANDING);
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                final String playlistId = sourcePlaylist.id;
                Playlist newPlaylist = null;
                if (cancelled) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistExpander != null) {
                            // The four string arrays are looked up from resource IDs passed in the
                            // intent. The expander receives them together, presumably as parallel
                            // lists of files, titles, descriptions and track types.
                            final String[] playlistFiles = resources.getStringArray(
                                intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
                            final String[] playlistTitles = resources.getStringArray(
                                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
                            final String[] playlistDescriptions = resources.getStringArray(
                                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
                            final String[] playlistTrackTypes = resources.getStringArray(
                                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
                            newPlaylist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions,
                                playlistTrackTypes).toPlaylist();
                        }
                    }
                }
                // The expander's own cancel flag takes precedence over a result. A cancel from
                // onStartCommand during expand therefore reports CANCELLED_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    // The status is saved before the broadcast so receivers calling readStatus see
                    // EXPANDED. AudioService gets the expanded playlist, which also becomes
                    // currentPlaylist inside broadcastPlaylistExpanded.
                    saveStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                    // The save step runs after the expanded broadcast. Listeners see EXPANDED
                    // first, and the status then moves to SAVING and SAVED or ERROR_SAVING.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. With the flag set, savePlaylist then
                    // records ERROR_SAVING and broadcasts an error.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and then replaces it with SAVED or ERROR_SAVING. A
            // null currentPlaylist or empty filename leads to ERROR_SAVING.
            saveStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents and handles them one at a time, so a cancel handled only in
        // onHandleIntent would wait behind the running job. Here it acts immediately on the main
        // thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            // stopSelf ends the service once queued work allows. onDestroy then repeats the
            // cancellation checks.
            stopSelf();
        }
        // The super call still queues the cancel intent, and onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every broadcast helper uses it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Request that we cancel loading/expanding - this will do nothing if they aren't in a cancellable state.
        if (status != PlaylistStatus.SAVING
            && playlistLoader != null
            && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
            && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads the specified playlist file if it is not too old (according to maxAge)
     * @return a Playlist if it was successfully loaded - null otherwise
     */
    private Playlist loadPlaylist(String xmlFilenameOrUrl, long maxAge) {
        // Returns null for a stale, cancelled, missing or failed load. The caller then reads the
        // reason from status.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                final long startMillis = System.currentTimeMillis();
                playlistLoader.load(this, xmlFilenameOrUrl);
                // If the load was cancelled, playlist stays null and the status is not changed
                // here; a failure without throwing saves ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    // Example: with maxAge 86400000 and a timestamp two days before start, age is
                    // 172800000, which exceeds maxAge. The result is STALE and null. A timestamp
                    // later than the start gives a negative age, which also counts as stale.
                    long age = startMillis - playlistLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the loaded broadcast is
                        // sent from onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasError()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status. FileNotFoundException is an IOException, so
                // this catch must come first.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is used, so callers must call saveStatus before broadcasting an error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        //Broadcast the intent.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Update the status (and save it in the app's private shared preferences)
     */
    private void saveStatus(PlaylistStatus status) {
        // The volatile field is updated first, so onDestroy on the main thread sees the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously. That is acceptable here because saveStatus runs on
                // the worker thread, and the value is stored before any following broadcast is
                // sent.
                editor.commit();
            }
        }
    }

    /**
     * Save the parsed data to a local file
     */
    private void savePlaylist(Playlist playlist, String xmlFilename) {
        // Any null playlist, null filename or empty filename skips the write and reports
        // ERROR_SAVING with whatever filename was given.
        if (playlist != null && xmlFilename != null && !"".equals(xmlFilename)) {
            saveStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist, replacing any earlier loader reference used for
            // loading.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, xmlFilename);
                    saveStatus(PlaylistStatus.SAVED);
                    // Notify listeners that playlist has been saved.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, xmlFilename);
                    //Broadcast the intent.
                    localBroadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    saveStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(xmlFilename, null);
                }
            }
        } else {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(xmlFilename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is assigned before sending, so a receiver calling getCurrentPlaylist
            // gets this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            //Broadcast the intent.
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status saved by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) is included so
        // receivers know why no playlist came.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        //Broadcast the intent.
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Updates the shared playlist before receivers are notified, as in
            // broadcastPlaylistLoaded.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            //Broadcast the intent.
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Lets other components seed or replace the playlist that expand and save operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Read the saved status from shared preferences (set during the most recent action)
     *
     * @return the PlaylistStatus which was last saved
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been saved yet. A stored name matching no enum
        // constant would make valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }

    /**
     * These helpers read the persisted value, not the service's field. They therefore reflect the
     * last saved status even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the common start of every action and broadcast name above, for receivers that filter
     * by prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.";
    }
}
