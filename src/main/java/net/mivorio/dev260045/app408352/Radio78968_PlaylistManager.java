/*
 * Runs playlist work one request at a time on an IntentService worker thread: loading a playlist
 * file, expanding the current playlist from string-array resources, and saving it back to a file.
 * Each step reports its outcome as a local broadcast. Each step also writes a PlaylistStatus both
 * to a volatile field and to SharedPreferences, where the static helpers read it from other
 * components. The playlist being worked on lives in a static field, so expand and save act on
 * whatever an earlier load, expand or setCurrentPlaylist left there. A cancel request skips the
 * queue: onStartCommand handles it on the main thread.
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
 * IntentService passes queued intents to onHandleIntent one at a time, so within one instance a
 * load, expand and save never overlap; only onStartCommand and onDestroy run concurrently with
 * them.
 */
public class Radio78968_PlaylistManager extends IntentService {
    /**
     * The preferences file holds a single key, "STATUS", holding the name of the last
     * PlaylistStatus written by setStatus.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app408352.Radio78968.PlaylistManager";

    public static final String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio78968.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    /**
     * Cancel is acted on in onStartCommand, because onHandleIntent would only reach it after every
     * earlier queued intent had finished.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app408352.PlaylistManager.extra";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    /**
     * When this extra is absent, a load uses 86,400,000 ms (24 hours); a value of 0 or less makes
     * loadPlaylist accept the file at any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single service instance and is what getCurrentPlaylist
     * returns to callers outside the service.
     */
    private static Playlist currentPlaylist;
    /**
     * The state fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing resets this flag, so once set, every later load or expand handled by the same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The returned intent still has to be passed to startService; building it does not start any
     * work.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio78968_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // We want to force the playlist to load, so we make it not stale.
        // So we set the max age of the playlist to 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio78968_PlaylistManager() {
        super("Radio78968_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the loader created by savePlaylist, so this check
        // leaves a save running while a load in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // If the service is being destroyed while we are loading
            // a playlist, cancel the loader.
            if (loader != null) {
                if (loader.isLoading() || loader.isParsing()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Likewise cancel an expansion that is still going on.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can deliver a null intent when it restarts the service, and there is then
        // nothing to do.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // Both the status and the error broadcast are set before returning, so a receiver sees
            // ERROR_LOADING in EXTRA_STATUS.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist stores its loader in the loader field, so a cancel arriving during the
            // load can reach it.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // If we were cancelled while loading, stop now.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING. If the
            // loader failed without throwing, status is ERROR_LOADING. Receivers read the reason
            // from EXTRA_STATUS.
            if (playlist != null) {
                final Intent loadIntent = new Intent();
                loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast, so a receiver calling
                // getCurrentPlaylist sees the new playlist.
                currentPlaylist = playlist;
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadIntent);
            } else {
                final Intent loadIntent = new Intent();
                loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadIntent.putExtra(EXTRA_STATUS, status.name());
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(loadIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static is copied into a local first, so the expansion works on one playlist even
            // if setCurrentPlaylist replaces it meanwhile.
            final Playlist unexpandedPlaylist = currentPlaylist;
            if (unexpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String unexpandedPlaylistId = unexpandedPlaylist.id;

            // Resource ids of the arrays that describe the tracks.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename is null, not "", so it passes this test; with the flag set,
            // savePlaylist then rejects the null and reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist;

            // This only catches a cancel that arrived before expansion started; one that arrives
            // during expand is caught through expander.isCancelled below.
            if (cancelled) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
                return;
            } else if (unexpandedPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The expander is given only the id and name; its tracks are added
                    // below.
                    expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                    if (expander != null) {
                        // All four ids must be supplied: Resources.getStringArray throws
                        // Resources.NotFoundException for an id it cannot find, and this method
                        // does not catch that.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);


                        // Run the expander.
                        Playlist.PlaylistExpander expanderResult = expander.expand(files, titles, descriptions, trackTypes);

                        // Take the expanded playlist out of the result.
                        Playlist p = expanderResult.getPlaylist();
                        expandedPlaylist = p;
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
            } else {
                expandedPlaylist = null;
            }

            // A cancel wins over a result, so an expansion that produced a playlist but was
            // cancelled is still reported as CANCELLED_EXPANDING.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told about the expanded playlist before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    final Intent expandIntent = new Intent();
                    expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandIntent);
                }

                if (saveAfterExpanding) {
                    // We've been asked to save the expanded playlist too.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            // If nothing has been loaded or set, this is null and savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = Radio78968_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Not used here. Cancelling is effected by calling onStartCommand,
            // which is overridden below.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first, so the worker thread's cancelled check sees it even when
                // the loader or expander is null at this moment.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which also runs onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        // The super call still queues the intent, so a cancel also reaches onHandleIntent later,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * broadcastError reads the status field, so callers must call this before broadcasting an
     * error for the broadcast to carry the right reason.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a reader sees the new value as
        // soon as this returns.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load runs, so a timestamp the loader sets during the load
                // can be later than now.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When cancelled or failed, the result is null; a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: now = 1,000,000 and timestamp = 900,000 give age 100,000, which is
                    // within the 86,400,000 default, so the playlist is FRESH. A timestamp after
                    // now gives a negative age, which counts as STALE unless the max age is 0 or
                    // less.
                    long age = now - loader.timestamp;
                    // A max age of 0 or less means the playlist never goes stale.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Either argument may be null, and the matching extra is then left out, so receivers must
     * handle a missing EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    private void broadcastError(String filename, final String unexpandedPlaylistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (unexpandedPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Every failure path reaches the ERROR_SAVING code at the end: a null playlist, a null or
        // empty filename, or an IOException. Only a successful save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field here is what makes onDestroy's SAVING check apply to this
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent saveIntent = new Intent();
                saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saveIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string names no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted value, so they answer even when the service is not running,
     * reporting whatever setStatus last wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replacing the playlist here changes what a later ACTION_EXPAND or ACTION_SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Unlike ACTION_PREFIX, the returned prefix ends with a dot, matching the start of every
     * action and broadcast name above.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

}
