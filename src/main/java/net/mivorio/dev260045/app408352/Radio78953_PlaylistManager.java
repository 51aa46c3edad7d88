/*
 * Handles playlist load, expand and save requests, which IntentService runs one at a time on its
 * worker thread. Results go out as local broadcasts, and each step's status is written to
 * SharedPreferences so other components can poll it through getStatus. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and stores the result in the static currentPlaylist. An
 * expand adds tracks from resource string arrays to that playlist and can then save it, so it
 * needs a load first. A cancel is caught in onStartCommand on the main thread and flags the
 * running loader or expander.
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

public class Radio78953_PlaylistManager extends IntentService {

    /**
     * The action strings that onHandleIntent and onStartCommand compare against to choose what to
     * do.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions, sent only through LocalBroadcastManager, so only receivers in this
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.ERROR";

    /**
     * Keys for intent extras. EXTRA_PLAYLIST_ID and EXTRA_STATUS are package-visible so receivers
     * can read them from the broadcasts.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
    /**
     * SharedPreferences file that holds the latest status under PREF_STATUS, so getStatus can read
     * it without a service instance.
     */
    private static final String PREFS_NAMESPACE = "net.mivorio.dev260045.app408352.Radio78953.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * One day (24 × 60 × 60 × 1000 = 86,400,000 ms). It applies only when a load intent has no
     * max-age extra; createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it is shared between service instances and with other classes in the process, and
     * outlives a stopped service.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread touch these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the status that setStatus also persists; broadcastError and the not-loaded
     * broadcast put its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio78953_PlaylistManager() {
        super("Radio78953_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept a file of any age.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio78953_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the start of the action names, broadcast names and prefs namespace, but not of the
     * extra keys, which lack the "Radio78953." part.
     */
    public static String getPrefix() {
        return "net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Dispatches on the action. CANCEL is also queued here, but it does nothing, since
     * onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String filename;
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                Intent broadcastIntent;
                // Both null and "" fail here; with a null filename, broadcastError leaves out the
                // filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns, so a cancel that arrives during the load is
                    // reported as CANCELLED_LOADING rather than as not loaded.
                    if (cancelled
                            || ((loader != null && loader.isCancelled()) || (expander != null && expander
                            .isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast goes out, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS carries the status that loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(playlistNotLoaded);
                    }
                }
            } else {
                Resources res;
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Works on the last loaded or expanded playlist; with none, the final else
                    // reports ERROR_EXPANDING with no filename or id.
                    playlist = currentPlaylist;
                    String playlistId = null;
                    if (playlist != null) {
                        playlistId = playlist.id;
                    }
                    if (playlist != null) {
                        // The four resource ids name string arrays that are read below and passed
                        // to addTracks in this order: files, titles, descriptions, track types.
                        int filesResId = intent.getIntExtra(
                                EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(
                                EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID, 0);

                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saves only when the flag is set and the filename is not "". For example,
                        // filename "" with the flag true means no save.
                        boolean saveAfterExpanding = !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                        false);

                        Playlist expandedPlaylist = null;
                        // The return skips the status handling below, so the broadcast here is the
                        // only report.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        } else if (playlist != null
                                && (res = getResources()) != null) {
                            // Kept in the field so a cancel from onStartCommand or onDestroy can
                            // reach it while addTracks and build run.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if (expander != null) {
                                String[] fileUris = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expandedPlaylist = expander.addTracks(fileUris,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                        // A cancel wins over a result: a playlist built by a cancelled expander is
                        // dropped, and currentPlaylist stays as it was.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before currentPlaylist changes and before the
                            // broadcast.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Runs after the EXPANDED broadcast; savePlaylist then moves the
                            // status to SAVED or ERROR_SAVING, so that is the final status.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else {
                    // Saves whatever currentPlaylist holds; savePlaylist reports null playlists
                    // and empty filenames as ERROR_SAVING.
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist,
                                intent.getStringExtra(EXTRA_FILENAME));
                    } else if (ACTION_CANCEL.equals(action)) {

                        // no-op
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcaster is set before any send.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly; the expander has its
                    // own cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only if the loader neither failed nor was cancelled and the file's age is
     * allowed. For example, with max 86,400,000 and loader.timestamp 90,000,000 ms ago, the status
     * becomes STALE and null is returned. A timestamp in the future gives a negative age, which is
     * STALE unless max is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading is not counted in the age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, null is returned; a
                // failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = nowMillisecs -
                            loader.timestamp;
                    if (maxAgeMillisecs <= 0L ||
                            (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(
                                Radio78953_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * errorSaving starts true, so a null playlist, a null or empty filename, or an IOException
     * from save all end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent broadcastIntent;
        boolean errorSaving = true;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces the field with a loader wrapping the playlist to write; onDestroy
                // leaves it alone while the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(Radio78953_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    errorSaving = false;
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads EXTRA_STATUS from the status field, so callers set the status first; null arguments
     * leave their extras out.
     */
    private void broadcastError(String filename, String playlistId) {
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
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes at once, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAMESPACE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; otherwise the stored name is turned back
     * into the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAMESPACE,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both checks read the persisted status, so they can be called from components that have no
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not cancelled; otherwise a pending or running
        // loader or expander is cancelled before the service is torn down.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
