/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so other components can poll it through readStatus and its
 * helpers. Outcomes go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The static currentPlaylist outlives any one service instance, and EXPAND and SAVE
 * only work after a LOAD or setCurrentPlaylist has filled it. CANCEL is handled on the main thread
 * in onStartCommand, which sets flags that the worker checks after loading or expanding.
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

public class Radio78938_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below is built from this prefix, so receivers must match on
     * the full composed string.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app408352.Radio78938.PlaylistManager.";
    }

    /**
     * Extra keys use a different prefix from the actions, with no Radio78938 segment; PREF_NAME
     * names the preferences file that holds only the status.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app408352.PlaylistManager.extra.";
    private static final String PREF_NAME = "net.mivorio.dev260045.app408352.Radio78938.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The same extra keys serve both incoming intents and outgoing broadcasts.
     */
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it keeps the last loaded or expanded playlist after this service instance is
     * destroyed.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by onStartCommand, and stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio78938_PlaylistManager() {
        super("Radio78938_PlaylistManager");
    }

    /**
     * Builds a LOAD intent that the caller passes to startService.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio78938_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L); // A max age of 0 skips the staleness check
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException for any stored string that is not a constant name, but setStatus
     * only ever stores names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a live
     * service instance; a stored LOADING or EXPANDING remains until a later setStatus replaces it.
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
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it reaches only receivers registered in
        // this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is left untouched; a
        // pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) applies only when
                // the intent has no age extra; loadIntent always puts 0.
                long MAX_DEFAULT_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
                long maxAgeMilliSec = intent.getLongExtra(MAX_AGE_MILLISECS, MAX_DEFAULT_AGE_MILLISECS);
                // A null or empty filename gives ERROR_LOADING; for null, broadcastError leaves
                // out the FILENAME extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
                    // Any cancel flag discards the result, even if loadPlaylist already stored
                    // FRESH and notified AudioService; the status is then overwritten with
                    // CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before sending, so a receiver
                                // calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(FILENAME, filename);
                                loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra(STATUS, status.name());
                            notLoadedIntent.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a current playlist. It builds a new playlist with the same id,
                // title but no other metadata, plus tracks taken from four resource string arrays.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    // A missing extra arrives as 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check because "".equals(null) is false, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before building, so a CANCEL that arrived earlier skips the resource
                    // reads.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before addTracks runs, so
                                // onStartCommand or onDestroy can cancel it mid-build.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during the build discards the built playlist and reports the old id
                    // with CANCELLED_EXPANDING.
                    if (expander != null) {
                        if (expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                            return;
                        }
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        // Saving happens inside the same intent, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE stores SAVING first; savePlaylist then stores it again, or stores
                // ERROR_SAVING if currentPlaylist is null or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Creates a fresh loader in the field so a cancel can reach it, then returns a playlist only
     * if it loaded, was neither cancelled nor failed, and is young enough; otherwise it returns
     * null with a status set. A cancelled, non-failed load leaves LOADING in place, and the
     * caller's cancel check handles that case.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.load((ContextWrapper) this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge and the result is STALE. A future timestamp (negative
                    // age) is also STALE unless maxAge is zero or less.
                    if (maxAgeMilliSec <= 0 || (age >= 0 && age <= maxAgeMilliSec)) {
                        playlist = loader.getPlaylist((ContextWrapper) this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        errorStatus = PlaylistStatus.STALE;
                        setStatus(errorStatus);
                        playlist = null;
                    }
                } else if (loader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(errorStatus);
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * The STATUS extra is the current field value, so every caller stores the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind queued work. The CANCEL intent still goes to super, is queued, and does
     * nothing when it reaches onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy
                // cancelling any pending or running expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it replaces
     * the loader field with one wrapping the playlist, while the SAVING status keeps onDestroy
     * from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save((ContextWrapper) this, filename);
                    // SAVED is stored only when save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                } catch (IOException e) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    e.printStackTrace();
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and persists it with commit, which writes synchronously, so readStatus in
     * other components sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
