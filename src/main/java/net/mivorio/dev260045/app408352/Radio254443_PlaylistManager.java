/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, while cancel requests are handled on the main thread by flagging the loader or expander
 * in progress. Each step records a PlaylistStatus both in memory and in private SharedPreferences,
 * so other components can poll it through the static readers. Results go out as local broadcasts,
 * and the loaded or expanded playlist is kept in the static sharedPlaylist. Expand and save both
 * work on sharedPlaylist, so a load, an expand or setSharedPlaylist must have set it first.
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
 * An {@link IntentService} subclass for loading/expanding/saving Playlists in a background thread.
 */
public class Radio254443_PlaylistManager extends IntentService {
    /**
     * Set on the main thread in onStartCommand and read on the worker thread; volatile makes the
     * write visible to the running job.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy, both on the main thread, can cancel an
     * expansion that is still running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * The last value passed to setStatus; error and not-loaded broadcasts send its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load and each save, so cancellation and onDestroy act on whichever of the
     * two started last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Hands playlists from one request to the next: a successful load or expand stores it here,
     * and later expand and save requests read it.
     */
    private static Playlist sharedPlaylist;

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Used to build the action and broadcast strings; the extra keys below are spelled out in full
     * instead.
     */
    public static String getPrefix() {
        return "net.mivorio.dev260045.app408352.Radio254443.PlaylistManager.";
    }

    private final static String STATUS_KEY = "STATUS";

    public Radio254443_PlaylistManager() {
        super("Radio254443_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onHandleIntent call, so every broadcast path can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancellation is handled here because onHandleIntent processes intents one at a time.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may still be inside load or expand, so it
        // marks the live loader and expander for the running job to notice.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // Every intent, including cancel, is still queued for onHandleIntent; the cancel branch
        // there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so CANCELLED_LOADING replaces
                    // whatever status loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers calling getSharedPlaylist get
                            // the new playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Not cancelled and no playlist: EXTRA_STATUS carries the reason
                        // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
                ;
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion has no input of its own; it depends on an earlier load or
                // setSharedPlaylist.
                Playlist original = getSharedPlaylist();

                if (original != null) {
                    String originalId = original.id;
                    // Callers must supply all four array ids; with the default 0, getStringArray
                    // throws Resources.NotFoundException.
                    int resourceIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resourceIdTrackTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resourceIdTrackDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resourceIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one passes this test;
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a cancel arriving
                            // mid-expansion reaches this instance.
                            expander = new Playlist.PlaylistExpander(original.id, original.version);
                            if (expander != null) {
                                String[] files = resources.getStringArray(resourceIdFiles);
                                String[] trackTitles = resources.getStringArray(resourceIdTrackTitles);
                                String[] trackDescs = resources.getStringArray(resourceIdTrackDescs);
                                String[] trackTypes = resources.getStringArray(resourceIdTrackTypes);
                                Playlist.PlaylistExpander currentExpander = expander;
                                playlist = currentExpander.expand(files, trackTitles, trackDescs, trackTypes).build();
                            } else playlist = null;
                        } else playlist = null;
                    }
                    // Checks the expander's own flag, which onStartCommand and onDestroy set
                    // through cancel().
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the original, so a later ACTION_SAVE writes the expanded
                            // version.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread, so within one intent the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    // No shared playlist, so the error broadcast carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null shared playlist or a null or empty filename ends in ERROR_SAVING plus an
                // error broadcast.
                savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Every caller sets the status first, so receivers can tell the failure kind from
     * EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";

    /**
     * Max age 0 switches off the staleness check in loadPlaylist, which applies only when the
     * limit is above 0, so a file of any age loads.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio254443_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing; each case
     * except cancellation sets its own status, and a cancelled load is caught by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so age is measured from the start of the request rather than
                // its end.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the result null; a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // With the one-day default of 86400000 ms and a timestamp 25 hours old, age is
                    // 90000000, which is above the limit, so the result is STALE; a timestamp in
                    // the future makes age negative and is also STALE.
                    if ((maxAgeMilliseconds > 0) && (age < 0 || age > maxAgeMilliseconds)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about fresh loads; stale and failed ones never
                        // reach it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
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
     * Wraps the playlist in a new loader and stores it in the field, so onStartCommand and
     * onDestroy see the save as the current operation.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOk = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    savedOk = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Any IOException leaves savedOk false, and so does a skipped save, giving ERROR_SAVING.
        if (savedOk) {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a running save is left to finish; otherwise a loader that is
        // still loading or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit() writes synchronously, so readStatus in other components sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(STATUS_KEY, s.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf needs the stored string to be a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * True only for LOADING or EXPANDING; a finished or failed step reads as false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code seed the playlist that expand and save work on without running a load.
     */
    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Radio254443_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }
}
