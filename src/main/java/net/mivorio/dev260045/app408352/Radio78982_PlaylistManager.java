/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. Progress is kept as a PlaylistStatus, both in a field and in private
 * shared preferences, so other components can poll it through readStatus and the is… helpers
 * without binding to the service. The static currentPlaylist is the state the actions share: a
 * successful load or expand sets it, and expand and save read it, so an expand only succeeds after
 * a load. A cancel request is handled in onStartCommand on the main thread. It sets a volatile
 * flag and cancels the active loader or expander, and the worker checks these after each step to
 * decide whether to report a result or a cancellation.
 */
package net.mivorio.dev260045.app408352;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app408352.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app408352.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app408352.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio78982_PlaylistManager extends IntentService {

    /**
     * onHandleIntent compares the incoming intent's action against these four strings; any other
     * action is ignored.
     */
    private static final String ACTION_LOAD =
            "net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            "net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.ERROR";

    /**
     * The keys for files, titles, descriptions and track types carry the ids of string-array
     * resources and are read with getIntExtra, not the arrays themselves.
     */
    private static final String EXTRA_STATUS =
            "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES =
            "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES =
            "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES =
            "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS =
            "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE =
            "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * setStatus writes the status name under this key in a private preferences file, and
     * readStatus reads it back from another context.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFERENCES_NAME =
            "net.mivorio.dev260045.app408352.Radio78982.PlaylistManager";

    /**
     * This is static so it outlives the service instance, because an IntentService stops once its
     * queue drains and a load and a later expand may run in different instances.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    /**
     * Broadcasts report status.name(), so this field must already hold the outcome when a
     * broadcast is built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio78982_PlaylistManager() {
        super("Radio78982_PlaylistManager");
    }

    // Builds an intent that asks this service to load the given file regardless of its age.
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAge > 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio78982_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * This matches the action and broadcast strings only, since the extra keys use a prefix
     * without "Radio78982.".
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.";
    }

    /**
     * Returns null when the load is cancelled, has failed, the file is stale or missing, or an
     * IOException occurs. On cancel without an exception, the status is left at whatever the
     * caller set, normally LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        // The loader is stored in the field before reading, so onStartCommand or onDestroy can
        // mark it cancelled while readFile is in progress.
        loader = new PlaylistLoader();
        if (loader == null) {
            return pl;
        }
        try {
            // The clock is read before the file is read, so the time spent reading does not add to
            // the computed age.
            long now = System.currentTimeMillis();
            loader.readFile(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return pl;
            }
            // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age >
            // maxAge gives STALE; a timestamp in the future gives a negative age and is also
            // treated as stale.
            long age = now - loader.timestamp;
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return pl;
            }
            // The status becomes FRESH before AudioService is told, so anything polling from that
            // callback already sees the load as done.
            pl = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(pl);
        }
        // If anything goes wrong, assume the playlist wasn't loaded
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    // Send an error broadcast
    private void broadcastError(String filename, String playlistId) {
        // Receivers tell failures apart by the status extra, such as ERROR_SAVING or
        // CANCELLED_EXPANDING; the filename and playlist id are added only when known.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist occurs when ACTION_SAVE arrives before any load or expand has set
        // currentPlaylist.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces the field used by load, and onDestroy skips cancelling it while the status
        // is SAVING so a write in progress is not interrupted.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.writeFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        // If anything goes wrong, assume the playlist wasn't saved
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first for this instance's broadcasts. commit() then writes the preferences
     * synchronously, so a readStatus right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(KEY_STATUS, status.name());
        editor.commit();
    }

    /**
     * It returns UNKNOWN when no status has been stored yet. Otherwise the stored name comes only
     * from setStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs == null || !prefs.contains(KEY_STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper activity) {
        return (readStatus(activity) == PlaylistStatus.EXPANDING);
    }

    /**
     * This treats EXPANDING as loading too, so callers that wait for loading also wait for an
     * expand.
     */
    static boolean isLoading(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain a broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If the service was destroyed while saving a playlist, leave the loader alone.
        // Otherwise, if the playlist was being loaded, tell the loader to stop.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = LoaderState.CANCELLED;
            }
        }

        // If the playlist was being expanded, tell the expander to stop.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // This service runs inside its own thread but has its own context and operates independent
    // of the user interface.
    @Override
    protected void onHandleIntent(Intent intent) {
        // The IntentService runs this on one worker thread, one queued intent at a time in arrival
        // order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so pollers see the request
                // as soon as it starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default max age is one day (86,400,000 ms);
                // createLoadIntent passes 0 to accept a file of any age.
                long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                // If the user didn't specify a local filename, bail out
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // If loading was cancelled, report that instead of the result
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // This path covers the STALE, NOT_FOUND and ERROR_LOADING outcomes, which the
                    // status extra tells apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Playlists must have been previously loaded so bail out if not
                Playlist playlist = null;
                // The static field is read once into a local, so the expansion works on one
                // playlist even if another thread reassigns the field.
                Playlist currentPl = currentPlaylist;
                if (currentPl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The playlist ID is already known for the playlist being expanded
                String playlistId = currentPl.id;
                // Each id defaults to 0 when its extra is missing, so a caller must supply all
                // four ids of string-array resources for getStringArray below to find them.
                int filesId = intent.getIntExtra(EXTRA_FILES, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveExpandedPlaylist = false;
                // A save is considered only when the filename is not empty. A missing (null)
                // filename still reads the flag, and savePlaylist then records ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveExpandedPlaylist =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // If the user cancelled, bail out
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                // If we don't have any playlist to work with, there is nothing to expand
                } else if (currentPl == null) {
                    playlist = null;
                }
                // Expand the playlist
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before it is used, so a cancel
                        // arriving during addTracks or build can reach it.
                        expander =
                                new PlaylistExpander(currentPl.id, currentPl.title);
                        if (expander != null) {
                            String files[] = resources.getStringArray(filesId);
                            String titles[] = resources.getStringArray(titlesId);
                            String descriptions[] = resources.getStringArray(descriptionsId);
                            String trackTypes[] = resources.getStringArray(trackTypesId);
                            PlaylistExpander exp =
                                    expander.addTracks(files, titles, descriptions, trackTypes);
                            playlist = exp.build();
                        }
                    }
                }

                // The expander is checked after build, so a cancel during expansion reports
                // CANCELLED_EXPANDING even when a playlist was produced.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the built playlist, the same one that currentPlaylist
                    // takes below.
                    AudioService.onPlaylistExpanded(playlist);
                    // Broadcast the expanded playlist
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Save the playlist if requested
                    if (saveExpandedPlaylist) {
                        // The save runs after the expanded broadcast and moves the status on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                // If no playlist has been loaded, currentPlaylist is null and savePlaylist changes
                // this status to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Not used because cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Service.onStartCommand runs on the main thread before the intent is queued, so a cancel
        // here takes effect while the worker is still busy. If it were queued instead, it would
        // only run after the current job had finished.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true; // checked by the worker thread so it stops reporting results
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent; a queued cancel intent reaches the
        // empty branch there and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
