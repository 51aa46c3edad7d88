/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each result with a local broadcast that carries a filename, a playlist id or a
 * status. Each step records a PlaylistStatus in a volatile field and also in private
 * SharedPreferences, so the static helpers can report progress from any context. The loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE requests work on, so
 * those requests need a successful LOAD or a setCurrentPlaylist call first. CANCEL is handled in
 * onStartCommand on the main thread, which flags the current loader and expander; the worker
 * checks those flags after each step.
 */
package net.mivorio.dev260045.app408352;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the outcome through local broadcasts.
 */
public class Radio78984_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file whose "STATUS" key mirrors the status field; setStatus
     * writes it and readStatus reads it.
     */
    private static String PLAYLIST_MANAGER_PREFS_NAME = "net.mivorio.dev260045.app408352.Radio78984.PlaylistManager";
    /**
     * Common prefix of the Action and Broadcast names; the Extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.";
    }
    public static String getPrefix() { return getActionPrefix(); }
    /**
     * CANCEL is acted on in onStartCommand, and the other three actions in onHandleIntent.
     */
    public static class Action {
        public static final String LOAD = "net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.action.LOAD";
        public static final String EXPAND = "net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.action.EXPAND";
        public static final String SAVE = "net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.action.SAVE";
        public static final String CANCEL = "net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.action.CANCEL";
    }


    /**
     * Every one of these is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
     * must be registered locally.
     */
    public static class Broadcast {
        public static final String ERROR = "net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.ERROR";
        public static final String PLAYLIST_LOADED = "net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = "net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = "net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.PLAYLIST_SAVED";

    }

    /**
     * Keys used both on incoming request intents and on outgoing broadcasts; STATUS carries a
     * PlaylistStatus name.
     */
    public static class Extra {
        public static final String FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
        public static final String STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
        public static final String PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
        public static final String MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * Written on the worker thread through setStatus and read by onDestroy on the main thread,
     * hence volatile; error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader of the latest load or save, kept in a field so onStartCommand and onDestroy can
     * mark it CANCELLED from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance within the process and is shared with the
     * static getters and setters; successful LOAD and EXPAND replace it, and EXPAND and SAVE read
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;


    public Radio78984_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Radio78984_PlaylistManager");
    }

    /**
     * An intent built without the MAX_AGE_MILLISECS extra falls back to one day (86,400,000 ms) in
     * onHandleIntent.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(Radio78984_PlaylistManager.Action.LOAD, null, ctx, Radio78984_PlaylistManager.class);
        // Extras
        intent.putExtra(Extra.FILENAME, filename);
        // Maximum allowable age of a saved playlist; 0 accepts a playlist of any age.
        intent.putExtra(Extra.MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    static Intent createLoadIntent(Context ctx, String filename) { return buildLoadIntent(ctx, filename); }

    /**
     * Reads the status persisted by setStatus, so any Activity or other ContextWrapper can check
     * progress. A missing key yields UNKNOWN, and a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
           status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    static PlaylistStatus getStatus(ContextWrapper ctx) { return readStatus(ctx); }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while status is SAVING, so a playlist write in progress is not cut
     * short; in every other status a pending or running loader is marked CANCELLED, and a pending
     * or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * A CANCEL intent is seen here before onHandleIntent has processed the
     * intents queued earlier, so the objects of a previous intent may still
     * be in use and are only asked to stop.
     *
     * @param intent    Intent which triggered call
     * @param flags     Handling flags
     * @param startId   Integer numeric ID for this service.
     * @return the value returned by the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Action.CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // The flags set above let the worker's current step end early, since stopping the
                // service does not interrupt it.
                stopSelf();
            }
        }
        // The CANCEL intent still reaches the worker queue through the superclass, where
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Action.LOAD.equals(action)) {
                // Recorded before the extras are read, so isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Extra.FILENAME);
                long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load because a CANCEL on the main thread may set any of
                    // these while loadPlaylist runs; a cancelled load is reported as ERROR with
                    // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(Broadcast.PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(Extra.FILENAME, filename);
                            localIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist set, such as NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        localIntent.putExtra(Extra.STATUS, status.name());
                        localIntent.putExtra(Extra.FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // A null or empty filename is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Action.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Missing IDs default to 0, and getStringArray throws Resources.NotFoundException
                // for 0, so all four IDs must be supplied.
                int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Extra.FILENAME);
                // Saving needs both the SAVE_AFTER_EXPANDING flag and a filename that is not
                // empty.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // Snapshot of the shared playlist; its id is kept for error broadcasts in case
                // currentPlaylist changes during the expansion.
                Playlist playlistToExpand = currentPlaylist;
                String playlistIdAtExpansion = playlistToExpand != null ? playlistToExpand.id : null;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A CANCEL received earlier stops the request before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand != null ? playlistToExpand.id : null);
                    return;
                } else {
                    if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expand() runs, so a CANCEL or onDestroy
                            // on the main thread can reach it.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The four arrays go to withTracks in the same order as their IDs,
                                // and expand() returns its result on this worker thread.
                                expandedPlaylist = expander.withTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }
                }
                // Cancellation during expand() takes precedence over any result, so a cancelled
                // expansion never becomes the current playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdAtExpansion);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called before currentPlaylist is replaced, with the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra(Extra.PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    // Runs after the PLAYLIST_EXPANDED broadcast, so receivers see that broadcast
                    // before PLAYLIST_SAVED or the ERROR_SAVING error.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdAtExpansion);
                }
            } else if (Action.SAVE.equals(action)) {
                // savePlaylist sets this again itself; a null current playlist or a null or empty
                // filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Extra.FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (Action.CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes through a new PlaylistLoader stored in loader, which onDestroy leaves running because
     * status is SAVING. Success records SAVED, broadcasts PLAYLIST_SAVED and returns early. A null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction(Broadcast.PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(Extra.FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Updates the in-memory status and persists its name with commit(), which writes
     * synchronously, so readStatus elsewhere sees the change once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns null on cancellation, failure, staleness or a missing file. Each of these sets its
     * own status except cancellation, which onHandleIntent detects through loader.isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from the moment the load started.
                long audioFileLastModified = System.currentTimeMillis();
                loader.open(this, filename);
                // Returns null; a failure sets ERROR_LOADING. onHandleIntent then reports
                // cancellation or PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before the
                // start time, ageInMillis is 90,000,000 and the playlist is STALE; a timestamp
                // later than the start time gives a negative age, which is also STALE.
                long ageInMillis = audioFileLastModified - loader.timestamp;
                if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent replaces currentPlaylist and sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static Playlist getPlaylist() { return getCurrentPlaylist(); }

    /**
     * Lets code outside the service set the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio78984_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }

    /**
     * STATUS is always taken from the status field, so setStatus must run before this call; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(Broadcast.ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(Extra.STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(Extra.FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(localIntent);
    }
}
