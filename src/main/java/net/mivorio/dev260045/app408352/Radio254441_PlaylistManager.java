/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records its state through
 * setStatus, in both the status field and shared preferences, so clients can poll it with
 * readStatus without binding to the service. The static currentPlaylist is shared: a successful
 * load or expand replaces it, and EXPAND and SAVE both act on it, so a load or setCurrentPlaylist
 * must come first. CANCEL is handled on the main thread in onStartCommand, so it can interrupt
 * work already running.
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
 * Background service that loads, expands and saves the current playlist.
 *
 * Progress is reported through local broadcasts, and the current status is kept
 * in shared preferences so clients can query it.
 *
 * A CANCEL intent stops a running load or expansion.
 */
public class Radio254441_PlaylistManager extends IntentService {

    /**
     * CANCEL is acted on in onStartCommand as soon as it arrives; the other three actions wait in
     * the worker queue.
     */
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.action.SAVE";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = "net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = "net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR
            = "net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.ERROR";

    /**
     * Keys that onHandleIntent reads from incoming intents and puts on outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";

    private static final String MODULE_NAME = "net.mivorio.dev260045.app408352.Radio254441.PlaylistManager";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening; used when a LOAD
     * intent carries no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;    // 1 Day

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by handleCancel on the main thread and read on the worker thread, hence volatile;
     * nothing in this class resets it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled = false;

    /**
     * Static, so it outlives this service instance and clients read it directly through the
     * getters below.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because handleCancel and onDestroy cancel these from the main thread while the
     * worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the persisted status; broadcastError reads this field, not the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Client access
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the persisted value, so it works from any context without a reference to the
        // running service.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return Radio254441_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio254441_PlaylistManager.currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.";
    }

    /**
     * Aliases that delegate to the accessors above.
     */
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper ctx) { return readStatus(ctx); }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, because that test needs
     * maxAgeMillis > 0, so any readable file counts as fresh.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(Radio254441_PlaylistManager.ACTION_LOAD, null, ctx, Radio254441_PlaylistManager.class);
        intent.putExtra(Radio254441_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio254441_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get status using preferences
        SharedPreferences prefs = ctx.getSharedPreferences(MODULE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a constant
            // name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Utilities
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting so broadcastError sees it; commit writes
        // synchronously, so a client reading preferences right after this sees the new value.
        this.status = status;
        // Set status using preferences
        SharedPreferences prefs = this.getSharedPreferences(MODULE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the file opens and is fresh enough; otherwise returns null
     * after setting STALE, NOT_FOUND or ERROR_LOADING. A cancel with no failure leaves the status
     * at LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so handleCancel and onDestroy can reach it while open or read is
        // running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                boolean playlistIsNew = true;

                // Taken before open, so the age is measured from when the load began.
                long playlistAccessMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Obtain last modified date & determine if playlist is new
                    long playlistAge = playlistAccessMillis - loader.timestamp;
                    // With maxAge 86,400,000 and a file timestamp two days old, age is 172,800,000
                    // > maxAge, so the playlist is STALE; a timestamp in the future gives a
                    // negative age and is also stale.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        playlistIsNew = false;
                    }
                    if (playlistIsNew) {
                        // Only the fresh path reads the contents and hands them to AudioService.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    // Cancelled or failed.
                    if (loader.hasFailed()) {
                        // Pure cancellation sets no status here; onHandleIntent detects it and
                        // sets CANCELLED_LOADING.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, because FileNotFoundException is a
                // subclass and a later catch would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Null or empty inputs fail right away with ERROR_SAVING; otherwise the playlist is written
     * and SAVED or ERROR_SAVING is reported.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field loader; while status is SAVING, onDestroy leaves this loader
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Write the playlist, then announce it
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Carries the current status field, so every caller calls setStatus first; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String fileName, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Service implementation.
     */
    public Radio254441_PlaylistManager() {
        // Names the worker thread that IntentService creates.
        super("Radio254441_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancel takes effect even while
        // onHandleIntent is busy; the CANCEL intent is still passed on and later ignored by
        // onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                handleCancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing is not marked cancelled; an unfinished expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check so clients see the service as busy straight away.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default; createLoadIntent passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, since a cancelled load may still
                    // have returned a playlist. A cancelled expander left from an earlier EXPAND
                    // on this instance also ends up here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancelled while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on a successful, uncancelled load,
                        // and before the broadcast, so receivers see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why there is no playlist, for example STALE
                        // or NOT_FOUND.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist; if none is loaded, the outer else
                // reports ERROR_EXPANDING with no id.
                Playlist playlist = Radio254441_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String id = playlist.id;
                    Playlist playlistToSave = null;

                    // A missing extra yields 0, so callers are expected to supply all four array
                    // resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty string is excluded here; a null filename with the flag set
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any work; the return skips the status and broadcast logic
                    // below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Delegate work to PlaylistExpander
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);


                                // The four arrays are passed to the expander together, and its
                                // result is converted back into a Playlist.
                                playlistToSave = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // Cancellation takes precedence over any result the expander produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlistToSave != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToSave);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting so receivers of PLAYLIST_EXPANDED read the
                        // expanded playlist.
                        currentPlaylist = playlistToSave;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Saving runs after the expanded broadcast, so clients get
                        // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistToSave, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Radio254441_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

    /**
     * Action handlers
     */

    private void handleCancel() {
        // Sets the flag the worker checks, marks the loader cancelled by writing its state
        // directly, and cancels the expander; stopSelf then asks the service to stop, after which
        // onDestroy runs its own cancellation checks.
        cancelled = true;
        if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
        stopSelf();
    }

}
