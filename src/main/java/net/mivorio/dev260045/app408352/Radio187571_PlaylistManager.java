/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, and reports
 * each outcome as a local broadcast. Every step records its progress through setStatus, which
 * writes both a volatile field and shared preferences, so the static query helpers can read it
 * from any Context without holding a service instance. The loaded or expanded playlist lives in a
 * static field: a load fills it, an expand reads it and replaces it, and a save writes it to a
 * file. A cancel request is handled on the main thread in onStartCommand, which marks the current
 * loader and expander so the worker stops at its next check.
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

public class Radio187571_PlaylistManager extends IntentService {

    /**
     * Shared by the request actions and the broadcast actions, and returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio187571.PlaylistManager.";

    /**
     * Name of the shared preferences file; only the "STATUS" key is read or written in it.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app408352.Radio187571.PlaylistManager";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
	
    // Action intent strings
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast action intent strings
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extras use a different prefix from the actions, so the extra keys do not change if
     * ACTION_PREFIX changes.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app408352.PlaylistManager.extra.";

    // Extras in various intents
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Each of these four extras holds the id of a string array resource. A missing extra reads as
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A LOAD intent without this extra uses a 24-hour limit. Zero or a negative value turns off
     * the age check.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Static, so the playlist outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load or save replaces this, and each expand replaces the expander. Both are kept in
     * fields so that onStartCommand and onDestroy can cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // Explicit intent that asks this service to load the given playlist file
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent that names this class as its component, so it starts this service
        // directly.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio187571_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    public Radio187571_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio187571_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any onHandleIntent call, so every broadcast path can
        // use it without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here because onStartCommand runs at once on the main thread,
        // while onHandleIntent would queue the cancel behind the request it is meant to stop. The
        // intent is still passed to super, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id asks to stop the whole service even if requests are
            // queued, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled here only when the status is not SAVING, so a save in progress is
        // allowed to finish.
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Last known status of the load/expand/save worker, as kept in shared preferences
     * @return Stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Defaults to UNKNOWN. A stored name must match a current PlaylistStatus constant, because
        // valueOf throws IllegalArgumentException for any other name.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        String statusName = playlistStatus.name();
        SharedPreferences prefs;
        prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            statusName = prefs.getString("STATUS", statusName);
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }
        return playlistStatus;
    }
    
    /**
     * @param contextWrapper Context whose shared preferences hold the status
     * @return True if playlist loader is loading or expanding playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // The status is read from storage, so it still shows LOADING or EXPANDING if the process
        // ended in the middle of a request.
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper Context whose shared preferences hold the status
     * @return True if playlist loader is expanding playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }    
    
    /**
     * @param contextWrapper Context whose shared preferences hold the status
     * @return True if playlist loader is saving or expanding playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return Current playlist, loaded or expanded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }    

    /**
     * Replaces the current playlist
     * @param newCurrent Either new playlist or null
     */
    static void setCurrentPlaylist(Playlist newCurrent) {
        // Passing null means a later EXPAND request reports ERROR_EXPANDING.
        currentPlaylist = newCurrent;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a missing or empty filename
                // still passes through this status before it becomes ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int before it
                // is widened to long.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns. A cancelled load ends with
                    // CANCELLED_LOADING and an error broadcast, even if it returned a playlist.
                    boolean cancel = cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled());
                    if (!cancel) {
                        if (playlist != null) { 
                            if (playlist != null) {
                                Intent reply = new Intent();
                                reply.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so a
                                // receiver that calls getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                reply.putExtra(EXTRA_FILENAME, filename);
                                reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(reply);
                            }
                        } else {
                            // A null playlist broadcasts the status left by loadPlaylist: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent reaction = new Intent(); 
                            reaction.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            reaction.addCategory(Intent.CATEGORY_DEFAULT);
                            reaction.putExtra(EXTRA_STATUS, status.name());
                            reaction.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(reaction);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Reached after a cancelled load or an empty filename. The status in the broadcast
                // tells the two cases apart.
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // A resource id of 0 is not valid, so getStringArray throws
                    // Resources.NotFoundException unless the caller supplies all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null fileName passes this test, because "".equals(null) is false. The save
                    // flag is then read, and savePlaylist rejects the null name with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;
                    // The cancel flag is checked before an expander is built, so an already
                    // cancelled service does no expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand() runs, so onStartCommand can
                            // cancel it while it is running.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String files[] = res.getStringArray(filesResId);
                                final String titles[] = res.getStringArray(titlesResId);
                                final String descriptions[] = res.getStringArray(descriptionsResId);
                                final String trackTypes[] = res.getStringArray(trackTypesResId);
                                // setTracks returns the expander, which lets the calls be chained.
                                // A null from expand() leads to ERROR_EXPANDING below.
                                expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    } 

                    // Cancellation takes priority, so a result produced before the cancel took
                    // effect is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the broadcast is sent
                        // and the static field is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent reply = new Intent();
                            reply.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(reply);
                        } 
                        // The save runs on this same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }                
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. A null current playlist or a bad filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand()
                return;
            }
        }
    }

    /**
     * Keeps the worker's status in memory and in shared preferences
     * @param newStatus New status of worker
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, then the preferences. commit() writes synchronously, so
        // getStatus sees the new value as soon as this method returns.
        status = newStatus;
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor;
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }    
    
    /**
     * Loads a playlist from the given file
     * @return loaded playlist, or null if the playlist couldn't be loaded or is older than maxAge
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // A new loader is made for each load and kept in the field so it can be cancelled.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so the age is measured from when this request
                // started.
                long loadtime = System.currentTimeMillis();
                store.load(this, fileName); // throws FileNotFoundException, IOException
                if (!(store.isCancelled() || store.hasFailed())) {
                    // Example: loadtime 10,000,000 and timestamp 9,000,000 give an age of
                    // 1,000,000, which is within 86,400,000, so the result is FRESH. A timestamp
                    // later than loadtime gives a negative age, which counts as STALE unless
                    // maxAge is zero or less.
                    long updatetime = loadtime - store.timestamp;
                    if (maxAge <= 0 || (updatetime >= 0 && updatetime <= maxAge)) {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified from inside the load, before onHandleIntent
                        // checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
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
     * @param playlist Playlist to save
     * @param fileName File the playlist is saved to
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist and is kept in the field so that onStartCommand and
            // onDestroy can reach it.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, fileName);
                    // SAVED is set only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent reply = new Intent();
                    reply.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(reply);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastError(String fileName, String playlistId) {
        // The status comes from the field at the time of the call. The filename and playlist id
        // are added only when they are not null.
        Intent reply = new Intent(); 
        reply.setAction(ACTION_BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            reply.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(reply);    
    }
}
