/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, each
 * started by an intent that carries one of the action constants and its extras. Each job records
 * its progress as a PlaylistStatus in the status field and in private SharedPreferences, so the
 * static readStatus helpers can query it from any ContextWrapper. Outcomes go out as local
 * broadcasts. Load and expand replace the static currentPlaylist, which expand and save then read,
 * so a successful load or setCurrentPlaylist must come before them. Cancel intents are handled in
 * onStartCommand, which cancels the running loader or expander; onDestroy does the same but leaves
 * a save running.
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

public class Radio78988_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and can be read through
     * getCurrentPlaylist without a service reference.
     */
    private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String ACTION_LOAD = "net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.action.CANCEL";

    // These are for broadcast only
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.broadcast.ERROR";

    /**
     * Written by onStartCommand on the main thread and read by the worker thread in
     * onHandleIntent; volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;

    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String PREFS_NAME = "net.mivorio.dev260045.app408352.Radio78988.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string does not match a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need no reference to a
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist (it requires maxAgeMillis > 0),
     * so the file is read whatever its timestamp. The intent names this class explicitly.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio78988_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Both fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio78988_PlaylistManager() {
        super("Radio78988_PlaylistManager");
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and readStatus callers see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) return;

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;

        editor.putString(PREF_STATUS, status.name());
        editor.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers these broadcasts only to receivers registered inside this
        // app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Note I am not stopping a save operation by destroying.
        if (status != PlaylistStatus.SAVING) {
            // While saving, the loader field holds the saving loader, so it is left alone. A
            // loading loader is cancelled by setting its state field directly.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the current status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Both extras are optional. The status name tells receivers which job failed and how, for
     * example ERROR_LOADING or CANCELLED_EXPANDING.
     */
    private void broadcastError(String filenameOrNull, String playlistIdOrNull) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filenameOrNull != null) {
            intent.putExtra(EXTRA_FILENAME, filenameOrNull);
        }
        if (playlistIdOrNull != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdOrNull);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing to do without an intent.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A missing or empty filename fails before any file access, with ERROR_LOADING stored
            // and broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Example: with the default max age of 86400000 and a file stamped 25 hours ago, the
            // age is 90000000, which is greater than the limit. loadPlaylist stores STALE and
            // returns null, and the not-loaded broadcast below follows.
            Playlist result = loadPlaylist(filename, maxAgeMillis);
            // A cancelled load is reported as an error, even if a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (result != null) {
                if (result != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on success, so a failed load keeps the
                    // previous playlist.
                    currentPlaylist = result;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // A null result can mean STALE, NOT_FOUND or ERROR_LOADING. The status name is sent
                // so receivers can tell these apart.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist result = null;

            // Copied to a local so that a setCurrentPlaylist call during expansion does not change
            // the playlist being worked on.
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The four resource IDs default to 0 when absent. The arrays they name are passed
            // together to addTracks, one entry per track.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a filename other than "". A null filename passes this
            // check, and savePlaylist then reports ERROR_SAVING.
            boolean saveOnDone = (!"".equals(filename)) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field, not a local, so onStartCommand or onDestroy can cancel
                    // it while addTracks runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        result = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }
            // Cancellation is checked only after addTracks returns. A cancelled expansion is
            // broadcast as an error carrying the playlist ID.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before the broadcast goes out and before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(result);
                if (result != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (saveOnDone) {
                    // The save runs within this same job, so the status moves from EXPANDED
                    // through SAVING to SAVED or ERROR_SAVING.
                    savePlaylist(result, filename);
                }
                return;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds when this intent is handled. If it is null,
            // savePlaylist stores ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the job the worker is running now instead of waiting behind it. The cancel intent is
        // still passed to super and queued, and onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * open must run before the loader's timestamp is read. currentTime is taken before open.
     * Example: with a max age of 1000 and a timestamp 1500 ms ago, the age is 1500, so the result
     * is STALE. A negative age, from a timestamp later than currentTime, is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // A failed open stores ERROR_LOADING. A cancelled one returns null and leaves the
                // status at LOADING; onHandleIntent then reports the cancellation.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) return result;
                long age = currentTime - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // FRESH is stored and AudioService is told about the playlist before
                // onHandleIntent publishes it as currentPlaylist.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Installs a playlist without loading it, which lets expand or save run on it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Called both from the save action and after expansion, so it checks its own inputs and sets
     * SAVING again.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field for the saving loader. onDestroy leaves it running because the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // On an IOException the SAVED status and broadcast are skipped, and ERROR_SAVING is
            // stored and broadcast with the filename.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
