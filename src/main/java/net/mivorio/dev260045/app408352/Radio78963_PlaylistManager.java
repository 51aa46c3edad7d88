/*
 * Runs playlist jobs as an IntentService: LOAD, SAVE and EXPAND intents are handled one at a time
 * on the worker thread in onHandleIntent, while CANCEL is also acted on at once on the main thread
 * in onStartCommand. The current playlist lives in a static field shared by every instance; SAVE
 * and EXPAND read it, so a LOAD or setLoadedPlaylist must come first. Each step calls setStatus,
 * which writes the status both to a volatile field and to SharedPreferences, so other components
 * can poll it through getStatus. Results and failures go out as local broadcasts, and every error
 * broadcast carries the status name last set.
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

public class Radio78963_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; it is replaced only by a successful LOAD,
     * a successful EXPAND or setLoadedPlaylist, and stays null until one of these runs.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread. cancelled is never cleared in this class, so
     * after a CANCEL, later LOAD and EXPAND intents handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every loadPlaylist and savePlaylist call, so cancelling reaches only the most
     * recent loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;
    
    private static final String PREFS_NAME = "net.mivorio.dev260045.app408352.Radio78963.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app408352.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio78963.PlaylistManager.";


    public Radio78963_PlaylistManager() {
        super("Radio78963_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored file however old it is, whereas a LOAD
     * intent without this extra gets the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intentLoad = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio78963_PlaylistManager.class);
        intentLoad.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intentLoad.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intentLoad;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status, so callers get an answer even when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusCurrent = getStatus(contextWrapper);
        return (statusCurrent == PlaylistStatus.LOADING || statusCurrent == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusCurrent = getStatus(contextWrapper);
        return (statusCurrent == PlaylistStatus.SAVING || statusCurrent == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * Falls back to UNKNOWN when no status has been stored; a stored string that is not the name
     * of a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusReturn = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS))
            statusReturn = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

        return statusReturn;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent arrives; every broadcast below is sent through this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a CANCEL takes effect at once
        // instead of waiting behind queued work; the intent still reaches onHandleIntent, where it
        // does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // The loader is cancelled by setting its state directly, and the expander
                    // through cancel(); the worker sees either through isCancelled().
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The service asks to stop; onDestroy then cancels whatever loader or expander is
                // still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is not cancelled, so a write under way is allowed to finish; a
        // running or pending load is cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // Set before any work, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                // A null or empty name gives ERROR_LOADING and an error broadcast; with a null
                // name the FILENAME extra is left out.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel wins even when a playlist
                    // was read; in that case AudioService has already been given it inside
                    // loadPlaylist, but loadedPlaylist is not replaced.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Update UI
                        if (playlist != null) {
                            Intent intentPlaylistLoaded = new Intent();
                            intentPlaylistLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist changes only on this success path; stale, missing and
                            // failed loads keep the previous playlist.
                            loadedPlaylist = playlist;
                            intentPlaylistLoaded.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            intentPlaylistLoaded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(intentPlaylistLoaded);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without any cancel.
                        Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND, or ERROR_LOADING.
                        intentPlaylistNotLoaded.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcaster.sendBroadcast(intentPlaylistNotLoaded);
                    }
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // Saves whatever loadedPlaylist holds; a null playlist or a null or empty name
                // ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so every later step uses the same playlist even if
                // setLoadedPlaylist swaps the static field meanwhile.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = (playlist == null) ? null : playlist.id;
                // A missing extra leaves 0, and Resources.getStringArray throws
                // Resources.NotFoundException for an id it cannot resolve.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Saving needs SAVE_AFTER_EXPANDING true and a name that is not empty; a null name
                // passes this test ("".equals(null) is false) and then ends in ERROR_SAVING inside
                // savePlaylist.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                Playlist playlistExpanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (playlist == null) ? null : playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = resources
                                    .getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            // The four arrays are passed as parallel lists of files, titles,
                            // descriptions and track types.
                            playlistExpanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the result, so a cancel during expand reports CANCELLED_EXPANDING
                // even if a playlist was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlistExpanded != null) {
                    // Order here: status EXPANDED, AudioService notified, loadedPlaylist replaced
                    // and broadcast, then the optional save, so after a save the stored status is
                    // SAVED or ERROR_SAVING, not EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist; loadedPlaylist is replaced only below.
                    AudioService.onPlaylistExpanded(playlistExpanded);

                    if (playlistExpanded != null) {
                        Intent intentPlaylistExpanded = new Intent();
                        intentPlaylistExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlistExpanded;
                        intentPlaylistExpanded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistExpanded.id);
                        broadcaster.sendBroadcast(intentPlaylistExpanded);
                    }

                    // Runs on this worker thread before the next queued intent is handled.
                    if (save)
                        savePlaylist(playlistExpanded, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Returns the stored playlist only when it is fresh enough, otherwise null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or still LOADING when the loader was cancelled. Example: max age
     * 86,400,000 ms and a file written 90,000,000 ms ago gives age > max, so STALE and null; a
     * timestamp in the future gives a negative age, which is stale unless max age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before open, so the age is measured against the moment loading started.
                long timeNow = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // If open reports cancel or failure without throwing, null is returned; a failure
                // sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long fileTimestamp = playlistStore.timestamp;
                    long age = timeNow - fileTimestamp;

                    // only use the stored playlist if it is not older than maxAgeMillis
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for a cancel.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }


    /**
     * Checks the inputs, sets SAVING, writes through a new loader wrapping the playlist, then sets
     * SAVED and broadcasts, or ERROR_SAVING with an error broadcast on IOException. The new loader
     * replaces playlistStore, and the SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intentPlaylistSaved = new Intent();
                intentPlaylistSaved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                intentPlaylistSaved.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcaster.sendBroadcast(intentPlaylistSaved);

            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first for broadcastError; commit writes synchronously, so getStatus in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(PREFS_STATUS, newStatus.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers must call setStatus before this, as each
     * caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

}
