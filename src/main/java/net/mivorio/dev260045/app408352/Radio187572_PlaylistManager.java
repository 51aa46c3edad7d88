/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reports each outcome through local broadcasts, and records a status in shared preferences so
 * other components can query it through the static read and is helpers. A load reads a named file
 * and accepts it only if it is younger than a maximum age; it then hands it to AudioService and
 * makes it the static current playlist. An expand builds a larger playlist from the current one
 * plus four string-array resources and can then save it, while a save writes the current playlist
 * to a file. Cancel requests are intercepted in onStartCommand on the main thread, which flags the
 * service and cancels the active loader or expander, so the worker checks these after each long
 * step. Because the current playlist is static and shared, expand and save need a prior successful
 * load or setCurrentPlaylist.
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
 * IntentService delivers intents to onHandleIntent one after another on a single background
 * thread, so load, expand and save never overlap here; only onStartCommand and onDestroy run
 * alongside them on the main thread.
 */
public class Radio187572_PlaylistManager extends IntentService {
    /**
     * Prefix of every action and broadcast name, which receivers match as plain strings. Extras
     * use the separate EXTRA_PREFIX, which lacks the Radio187572 segment.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio187572.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app408352.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * The status is stored in this preferences file so it outlives the service instance and can be
     * read by readStatus from any ContextWrapper.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app408352.Radio187572.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Static so it outlives service instances and is visible to the static getters; a fresh load,
     * a successful expand or setCurrentPlaylist sets it, and it is the source for expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared here, so every later load or expand handled by this
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Radio187572_PlaylistManager() {
        super("Radio187572_PlaylistManager");
    }

    /**
     * Only the action prefix is exposed, so outside code forms broadcast names by appending
     * suffixes such as broadcast.PLAYLIST_LOADED.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
     * accepted; without this extra, onHandleIntent would apply the one-day default.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio187572_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Carries the current status name so receivers can tell which step failed; the file name and
     * playlist id extras are left out when null, so receivers must cope with their absence.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws. A cancelled
     * load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started, not from when reading finished.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with the one-day limit 86400000 and a timestamp two days old, the
                    // age is 172800000, above the limit, so the status becomes STALE and null is
                    // returned. A negative age, from a timestamp later than the clock, is also
                    // stale unless the limit is 0 or less.
                    long playlistAge = currentTimeMillis - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service receives the playlist here, before onHandleIntent
                        // checks for cancellation and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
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
     * Falls back to UNKNOWN when no status has been stored; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCES_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio187572_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Any path that does not reach SAVED falls through to ERROR_SAVING and an error broadcast
     * carrying the file name: a null playlist, a null or empty file name, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so once this returns, the static readers see the new status;
     * the field copy is what the broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here and as saving below, because an expand builds a new
     * playlist and may save it afterwards.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Alternate names that delegate to the static methods above.
     */
    static Intent createLoadIntent(Context context, String fileName) { return buildLoadIntent(context, fileName); }
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) { return readStatus(contextWrapper); }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through the local manager, so they stay inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left running so the file write is not cut short;
        // otherwise a running or pending loader is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null)
            if (playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty name fails before any file access and leaves the status at
                // ERROR_LOADING.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // Cancellation is checked after loading and wins over a fresh result. The status
                // becomes CANCELLED_LOADING and no loaded broadcast is sent, although AudioService
                // may already have received the playlist.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                if (playlist != null) {
                    if (playlist != null) { // only if fresh
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only for a fresh load, so a stale or missing
                        // file keeps the previous playlist available for expand and save.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    // broadcast failure to load
                    Intent broadcastIntent = new Intent();
                    // The status extra tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist was last loaded, expanded or set; with
                // none, it ends at ERROR_EXPANDING with neither id nor file name.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;

                if (sourcePlaylist != null) {
                    String id = sourcePlaylist.id;
                    // All four IDs must come from the caller; 0 is the default when an extra is
                    // absent and is not a valid resource ID, so getStringArray would throw
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off, but a null name passes this test;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Reads the volatile field once so the chained calls work on a
                                // single expander instance.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that reached the expander during addTracks or build discards the
                    // result, even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast on the same worker thread, so
                        // its own SAVED or error broadcast comes after it.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, fileName);
                        
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again and decides success or failure; this call marks
                // the start before the playlist and name are read.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {

                // handled in onStartCommand

            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The CANCEL intent is still passed to super and reaches onHandleIntent,
     * which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf asks the system to destroy the service, which leads to onDestroy and
                // its cancellation of any loader or expander still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
