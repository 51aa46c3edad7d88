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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio79014_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
     * receivers can match the broadcasts of this service.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio79014.PlaylistManager.";
    private static final String PACKAGE_NAME_PREFIX = "net.mivorio.dev260045.app408352.";
    private static final String KEY_PREFIX = "PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * These extra keys are used both in request intents and in response broadcasts, so senders and
     * receivers must use the same constants.
     */
    private static final String EXTRA_FILENAME   = PACKAGE_NAME_PREFIX + KEY_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME_PREFIX + KEY_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME_PREFIX + KEY_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = PACKAGE_NAME_PREFIX + KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME_PREFIX + KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = PACKAGE_NAME_PREFIX + KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECONDS   = PACKAGE_NAME_PREFIX + KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME_PREFIX + KEY_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS     = PACKAGE_NAME_PREFIX + KEY_PREFIX + "extra.STATUS";

    /**
     * Preference name.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "net.mivorio.dev260045.app408352.Radio79014.PlaylistManager";
    /**
     * The stored value must be the name of a PlaylistStatus constant, because getStatus turns it
     * back into an enum with valueOf.
     */
    private static final String PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * This is volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent changes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This is set only by a cancel request in onStartCommand and is never set back to false, so
     * once cancelled, every later request to this service instance reports a cancellation.
     */
    private volatile boolean cancelled = false;

    /** The PlaylistManager itself keeps a reference to the most recently loaded or expanded playlist. */
    private static Playlist currentPlaylist;

    /**
     * @return the prefix shared by the actions and broadcasts of this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The name is given to the worker thread of the IntentService.
     */
    public Radio79014_PlaylistManager() {
        super("Radio79014_PlaylistManager");
    }

    /**
     * Load a playlist.
     *
     * @param context Context to use to start the service
     * @param filename file to load the playlist from
     *
     * @return An Intent that can be used to start a service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio79014_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent would apply its 24 hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);    // no age limit
        return intent;
    }


    /**
     * Loads the playlist from the given file.
     * @param filename file to load from
     * @param maxAgeMilliseconds maximum age of the stored playlist; 0 or less means no limit
     * @return playlist or null if not available
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so time spent loading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel without an exception, the status stays as the caller set it and null
                // is returned; a failure gives ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // check max age
                    final long ageMilliseconds = now - loader.timestamp;
                    // With maxAgeMilliseconds 86400000 (24 h), a playlist saved 90000000 ms ago is
                    // STALE. So is one whose savedAtMillis lies after now, which gives a negative
                    // age. A limit of 0 or less skips both checks.
                    if (maxAgeMilliseconds > 0 &&
                            (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        // playlist is either in the future or too old
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh loads. Stale, missing or failed
                        // loads do not reach it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // above the IOException one or NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Currently this gets the status from the shared preference.
     * @param contextWrapper context
     * @return the stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

        // get preference setting of status
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        // If no status has been stored yet, UNKNOWN is returned without reading the value.
        if (prefs != null && prefs.contains(PREFS_PLAYLIST_MANAGER_STATUS)) {
            final String statusString = prefs.getString (
                    PREFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            returnValue = PlaylistStatus.valueOf(statusString);
        }

        return returnValue;
    }

    /**
     * Broadcasts the error condition.
     * @param filename optional filename associated with error
     * @param playlistId optional playlist id associated with error
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent responseIntent;
        responseIntent = new Intent();
        responseIntent.setAction(ACTION_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at the time of the call is sent, so callers set the error status before
        // calling this.
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            responseIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * Sets the current playlist.
     * @param playlist set it to this.  Can be null.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This saves a playlist to the specified filename.
     * @param playlist playlist to save.
     *                 If playlist is null or filename is null or 0-length, an error is reported.
     * @param filename save to this file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename, or no playlist, reports ERROR_SAVING and an error broadcast
        // instead of saving.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field. onDestroy does not cancel it while the status is
            // SAVING, so a running save can finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // SAVED is stored before the broadcast, so a receiver calling getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast "PLAYLIST SAVED" now.
                    final Intent responseIntent;
                    responseIntent = new Intent();
                    responseIntent.setAction(ACTION_SAVED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(responseIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status and stores it in the shared preferences.
     * @param status the new status
     */
    private void setStatus(final PlaylistStatus status) {
        // The status lives in shared preferences, so the static checks below can read it from
        // outside this service instance, and the value survives the service being destroyed.
        this.status = status;

        // set preference setting of status
        final SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MANAGER_STATUS, status.name());
                // commit writes synchronously, so the new status is visible to getStatus once this
                // method returns.
                editor.commit();
            }
        }
    }

    /**
     * Gets the current playlist.  This may be null if not loaded yet.
     * @return current playlist as set in the PlaylistManager itself.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Uses the status to determine if it's expanding.
     * @param contextWrapper context to access shared preferences
     * @return true if status is PlaylistStatus.EXPANDING
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Radio79014_PlaylistManager.getStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * Uses the status to determine if it's loading or expanding.
     * @param contextWrapper context to access shared preferences
     * @return true if status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING;
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Radio79014_PlaylistManager.getStatus(contextWrapper);
        return
                status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Uses the status to determine if it's saving or expanding.
     * This is useful to check because expanding may save afterwards.
     * @param contextWrapper context to access shared preferences
     * @return true if status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING;
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Radio79014_PlaylistManager.getStatus(contextWrapper);
        return
                status == PlaylistStatus.SAVING ||
                        status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate () {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load is cancelled here. While the status is SAVING, the save is left to complete.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Cancel the loader unless it is saving
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Expanding can be cancelled without problem
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This does the work tasks sent to the service.
     * @param intent Intent message telling the service what to do.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours. It applies only when the extra is absent, and
            // createLoadIntent always sets 0.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L); // default = 24 hours

            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Cancellation is checked after loading returns, and it wins even if a playlist
                // came back.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent responseIntent;
                        responseIntent = new Intent();
                        responseIntent.setAction(ACTION_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Put loaded playlist into the PlaylistManager object itself for later use.
                        Radio79014_PlaylistManager.currentPlaylist = playlist;

                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                } else {
                    // Not loaded, but filename was ok
                    final Intent responseIntent;
                    responseIntent = new Intent();
                    // The playlist is null but the filename was usable. EXTRA_STATUS tells
                    // receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                    // failed without an exception.
                    responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra(EXTRA_STATUS, status.name());
                    responseIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(responseIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Get the previously loaded playlist from the PlaylistManager object.
            final Playlist playlistToExpand = Radio79014_PlaylistManager.currentPlaylist;
            if (playlistToExpand != null) {
                final String playlistToExpandId = playlistToExpand.id;
                // All four ids must name string-array resources. 0, the default when an extra is
                // absent, is not a valid id, and getStringArray throws Resources.NotFoundException
                // for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename with the flag set still
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The new expander is kept in the field so that onStartCommand and
                        // onDestroy can cancel it while it runs.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            final Playlist.PlaylistExpander playlistExpander = expander;

                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        } else {
                            // expander was null, so it's not possible to expand
                        }
                    } // else couldn't get resources, so it's not possible to expand.
                }

                // A cancelled expansion is reported as CANCELLED_EXPANDING even if it produced a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent responseIntent;
                        responseIntent = new Intent();
                        responseIntent.setAction(ACTION_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Put expanded playlist into the PlaylistManager object itself for later use.
                        Radio79014_PlaylistManager.currentPlaylist = expandedPlaylist;

                        // currentPlaylist now holds the expanded playlist, so a later SAVE or
                        // EXPAND works on it.
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(responseIntent);
                    }

                    // call save if asked for
                    if (saveAfter) {
                        // Saving runs after the EXPANDED broadcast, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
            } else {
                // no current playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // SAVE always writes the current static playlist. The intent carries only the
            // filename.
            final Playlist playlistToSave = Radio79014_PlaylistManager.currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Handles the cancel action immediately, before queued work is processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a load or expand that is already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels any pending or
                // running expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued here and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
