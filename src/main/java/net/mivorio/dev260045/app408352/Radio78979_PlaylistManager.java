/*
 * Runs playlist work on the IntentService's single background thread: loading a named playlist
 * from storage, expanding the current playlist from four string-array resources, and saving it.
 * Each request handled in onHandleIntent records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers such as readStatus can query progress from any
 * ContextWrapper without a reference to the service. Results go out as local broadcasts. A loaded
 * or expanded playlist is also kept in a static field shared across instances and handed to
 * AudioService. A cancel intent is acted on in onStartCommand, on the main thread, by flagging the
 * live loader and expander so that the worker's later checks bail out.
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

public class Radio78979_PlaylistManager extends IntentService {

    // Actions this IntentService can perform
    public static final String ACTION_LOAD = "net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.action.SAVE";
    /**
     * The cancel intent is still queued by the superclass, but onHandleIntent does nothing for it;
     * its effect comes from onStartCommand.
     */
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.action.CANCEL";

    // Extras are passed to an intent
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, the load uses 86400000 ms (24 hours); a value of zero or less
     * turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED =
	"net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
	"net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
	"net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
	"net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
	"net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.ERROR";

    /**
     * Written only through setStatus, which mirrors it to preferences; broadcasts read this field
     * for EXTRA_STATUS, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // The object that loads playlists from storage, 
    // parses them into Playlist objects and saves them
    private volatile Playlist.PlaylistLoader playlistLoader;

    // The object that expands loaded playlists
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    // Broadcast manager for status broadcasts
    private LocalBroadcastManager broadcastManager;

    // Keep track of the current playlist
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing shown clears it, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;

    public Radio78979_PlaylistManager() {
	super("Radio78979_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(ACTION_LOAD, null, context, Radio78979_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
    }

    /**
     * Dropping the trailing dot gives the SharedPreferences file name that setStatus and
     * readStatus share.
     */
    public static String getPrefix() {
        return "net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.";
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. On cancel the status is
     * left as the caller set it (LOADING); a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist playlist = null;
	// A fresh loader per call replaces the field so that onStartCommand and onDestroy cancel the
	// one currently running.
	playlistLoader = new Playlist.PlaylistLoader();

	// Load the playlist
	if (playlistLoader != null) {
	    try {
		// The clock is read before loading, so age is measured from when the load began, not after
		// a slow read.
		long timeBeforeLoad = System.currentTimeMillis();
		playlistLoader.load(this, filename);
		if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
		    if (playlistLoader.isFailed())
			setStatus(PlaylistStatus.ERROR_LOADING);
		    return playlist; // Can't load playlist!
		}
		// Example: a timestamp of 1000 and a start time of 5000 give age 4000; with max age 3000
		// that is stale, and a negative age (timestamp in the future) is stale too.
		long playlistAge = timeBeforeLoad - playlistLoader.timestamp;
		if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
		    //stale playlist
		    setStatus(PlaylistStatus.STALE);
		    return null;
		}
		playlist = playlistLoader.parse(this);
		setStatus(PlaylistStatus.FRESH);
		// AudioService learns of the playlist here, before onHandleIntent stores it in the static
		// field and broadcasts.
		AudioService.onPlaylistLoaded(playlist);
		return playlist;
	    } catch (FileNotFoundException e) {
		// A missing file is reported as NOT_FOUND without a stack trace; the method then falls
		// through and returns null.
		PlaylistStatus status = PlaylistStatus.NOT_FOUND;
		setStatus(status);
	    } catch (IOException e) {
		e.printStackTrace();
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
		setStatus(status);
	    }
	}
	return playlist;
    }

    /**
     * Yields UNKNOWN when no status has been written yet; a stored name that is not an enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                getPrefix().substring(0, getPrefix().length() -1),
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * The broadcast carries the status field as it is now, so every caller sets the failure status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
    	// Send a broadcast that an error occurred
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends as ERROR_SAVING with
     * an error broadcast, as does an IOException from the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	Intent intent;	// for broadcast
	boolean success = false;
	if (playlist != null && filename != null && !"".equals(filename)) {
	    PlaylistStatus status = PlaylistStatus.SAVING;
	    setStatus(status);
	    // The loader wraps the given playlist for writing; while this runs the status is SAVING,
	    // which keeps onDestroy from cancelling it.
	    playlistLoader = new Playlist.PlaylistLoader(playlist);
	    if (playlistLoader != null) {
		try {
		    playlistLoader.save(this, filename);
		    status = PlaylistStatus.SAVED;
		    success = true;
		    setStatus(status);

		    // Send a broadcast that the playlist was saved
		    intent = new Intent();
		    intent.setAction(BROADCAST_PLAYLIST_SAVED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra(EXTRA_FILENAME, filename);
		    broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}
	// Reached on every path that did not finish saving, so one error broadcast covers both invalid
	// arguments and IOException.
	if (!success) {
	    PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
	    setStatus(status);
	    broadcastError(filename, null);
	}
    }

    /**
     * The field is updated first for broadcasts in this instance, then commit() writes the
     * preference synchronously, so readStatus callers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
	this.status = status;
	SharedPreferences sp = getSharedPreferences(
            getPrefix().substring(0, getPrefix().length() -1),
            MODE_PRIVATE);
	if (sp != null) {
	    SharedPreferences.Editor spe = sp.edit();
	    if (spe != null) {
		spe.putString("STATUS", status.name());
		spe.commit();
	    }
	}
    }

    // Return a reference to the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, so they report the last written state even when no
     * service instance is alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING 
	    || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING 
	    || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through the app-local manager, so only receivers registered in this
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// A running load or parse is marked cancelled on teardown, but not while saving, so a save in
	// progress is left to finish.
	if (status != PlaylistStatus.SAVING && playlistLoader != null 
		    && (playlistLoader.isLoading() || playlistLoader.isParsing()))
	    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isExpanding()))
	    playlistExpander.cancel();
	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
		// LOADING is recorded before the filename is checked, so status readers see the request
		// even when it fails at once.
		setStatus(PlaylistStatus.LOADING);
                final String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = 
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		    // Cancellation is checked only after the load returns; loadPlaylist leaves LOADING on
		    // cancel, and this replaces it with CANCELLED_LOADING.
		    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
			|| (playlistExpander != null && playlistExpander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		    }
		    if (playlist != null) {
			// Send a broadcast that the playlist was loaded
			if (playlist != null) {
			    Intent broadcast = new Intent();
			    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    // The shared static playlist changes only on a successful load; failures leave the
			    // previous one in place.
			    currentPlaylist = playlist;
			    broadcast.putExtra(EXTRA_FILENAME, filename);
			    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    broadcastManager.sendBroadcast(broadcast);
			}
		    } else {
			Intent broadcast = new Intent();   // Prepare broadcast
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The status here is whatever loadPlaylist set, for example NOT_FOUND, STALE or
			// ERROR_LOADING.
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = null;
                // The local copy shadows the static field, so the rest of this branch works on the
                // playlist that was current when expansion began.
                Playlist currentPlaylist = Radio78979_PlaylistManager.currentPlaylist;
                String playlistId = null;
		if (currentPlaylist != null) {
		    playlistId = currentPlaylist.id;
		    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // Only an empty filename is rejected here; a null filename passes and is later turned
		    // away by savePlaylist with ERROR_SAVING.
		    boolean saveAfterExpanding = 
			!"".equals(filename) && intent.
					getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlaylist.id);
			return;
		    } else if (currentPlaylist != null) {
			Resources resources = getResources();
			if (resources != null) {
			    // The expander keeps the current playlist's id and name and builds a new playlist
			    // from the four parallel resource arrays.
			    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, 
								    currentPlaylist.name);
			    if (playlistExpander != null) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
						.toPlaylist();
			    }
			}
		    }
		    // A cancel from onStartCommand during expand is detected here, after expand returns,
		    // and reported instead of a result.
		    if (playlistExpander != null && playlistExpander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		    }
		    if (playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the expanded playlist. The static field is
			// replaced by the expanded one only below.
			AudioService.onPlaylistExpanded(playlist);
			// Send a broadcast that the playlist was expanded
			if (playlist != null) {
			    Intent broadcast = new Intent();
			    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    // The static field is replaced only after AudioService has received the expanded
			    // playlist.
			    Radio78979_PlaylistManager.currentPlaylist = playlist;
			    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    broadcastManager.sendBroadcast(broadcast);
			}
			if (saveAfterExpanding) {
			    // Saving reuses savePlaylist, so the status moves from EXPANDED to SAVING and then
			    // SAVED or ERROR_SAVING.
			    savePlaylist(playlist, filename);
			}
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, currentPlaylist.id);
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, playlistId);
		}
            } else if (ACTION_SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		// Saves the shared static playlist; if nothing has been loaded it is null and the save
		// ends as ERROR_SAVING.
		final Playlist playlist = currentPlaylist;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
		// Cancelling is handled in onStartCommand
	    }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may still be busy on the worker, so
        // cancelling works by flagging the live loader and expander rather than by queueing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    cancelled = true;
	    if (playlistLoader != null)
		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    if (playlistExpander != null)
		playlistExpander.cancel();
            // Stopping the service leads to onDestroy, which repeats the cancel checks on the
            // loader and expander.
            stopSelf();
        }
        // The superclass still queues the intent, including a cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId); 
    }

}
