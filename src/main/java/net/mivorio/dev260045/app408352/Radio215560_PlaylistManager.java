/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action, calls
 * loadPlaylist, savePlaylist or a Playlist.PlaylistExpander, then sends a LOADED, NOT_LOADED,
 * EXPANDED, SAVED or ERROR broadcast. Every step goes through setStatus, which keeps the status
 * both in a field and in private SharedPreferences, so the static status queries can read it from
 * other components without a running instance. The playlist last loaded or expanded is held in a
 * static field that other classes read and set through static accessors. Cancel requests skip the
 * queue in onStartCommand and flag the running loader and expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio215560_PlaylistManager extends IntentService {
	
    /**
     * Prefix shared by action and broadcast names; the EXTRA names below use a different prefix,
     * so they cannot be built from this one.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio215560.PlaylistManager.";
		
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED       = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR       = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String PLAYLIST_PREFS_NAME = "net.mivorio.dev260045.app408352.Radio215560.PlaylistManager";
    
    private static final String PLAYLIST_PREF_STATUS = "STATUS";
    
    /**
     * Replaced by each load and save; volatile because the worker thread writes it while
     * onStartCommand and onDestroy read it on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Mirror of the status last written to preferences; broadcastError and the NOT_LOADED
     * broadcast read it, so status must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only in onStartCommand and never cleared, so once a cancel arrives, any later LOAD or
     * EXPAND handled by this instance reports a cancelled outcome.
     */
    private volatile boolean cancelled;
    
    /** localbroadcasts */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so it outlives each service instance; onHandleIntent replaces it only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Radio215560_PlaylistManager() {
        super("Radio215560_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Uses an explicit component; the 0L max age turns off the staleness check in
        // loadPlaylist, unlike the one-day default used when the extra is absent.
        Intent intent = new Intent(ACTION_LOAD,
        		null, context, Radio215560_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or throws,
	 * recording the reason in status; on a plain cancel, status stays LOADING until onHandleIntent
	 * sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	
    	Playlist playlist = null;
    	this.playlistLoader = new Playlist.PlaylistLoader();
    	
    	if (playlistLoader != null) {
        	try {
        		// Taken before loading so the time spent reading the file is not counted in the
        		// age.
        		long now = System.currentTimeMillis();
            	playlistLoader.load(this, filename);
            	if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
            		if (playlistLoader.isFailed()) {
            			setStatus(PlaylistStatus.ERROR_LOADING);
            		}
            		return null;
            	}
            	long ageMillisecs = now - playlistLoader.timestamp;
            	// Example: a max age of 86,400,000 and a timestamp 30 hours old give an age of
            	// 108,000,000, over the limit, so status becomes STALE and null is returned. A
            	// negative age, meaning a timestamp later than now, is also stale. A max age of 0
            	// skips the check.
            	if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
            		setStatus(PlaylistStatus.STALE);
            	} else {
                	playlist = playlistLoader.getPlaylist(this);
                	// Only mark as fresh if successfully loaded
                	setStatus(PlaylistStatus.FRESH);
                	// AudioService is notified here, before onHandleIntent publishes the playlist
                	// to currentPlaylist and broadcasts it.
                	AudioService.onPlaylistLoaded(playlist);
            	}
			} catch (FileNotFoundException e) {
				// A missing file is stored as NOT_FOUND rather than ERROR_LOADING, so receivers of
				// NOT_LOADED can tell the two apart through EXTRA_STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus, possibly written by another service instance, and
     * gives UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
     * text matches no constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
    			PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
    	if (sharedPreferences != null && sharedPreferences.contains(PLAYLIST_PREF_STATUS)) {
    		String statusString = sharedPreferences.getString(PLAYLIST_PREF_STATUS,
    				PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);
    	}
    	return status;
	}
    
    /**
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
    	// Carries the current status name, so callers set the failure status first. Filename and
    	// playlist id are added only when non-null.
    	Intent playlistIntent = new Intent();
    	playlistIntent.setAction(BROADCAST_ERROR);
    	playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	playlistIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		playlistIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(playlistIntent);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
    	
    	// A null playlist or a null or empty filename fails before any file is touched, with
    	// ERROR_SAVING broadcast as an error.
    	if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

    	setStatus(PlaylistStatus.SAVING);
    	// Stored in the field so a cancel or onDestroy acts on the loader doing this save.
    	this.playlistLoader = new Playlist.PlaylistLoader(playlist);
    	if (playlistLoader == null) {
    		return;
    	}
    	try {
        	playlistLoader.save(this, filename);
        	// SAVED is stored before the broadcast so a receiver querying the stored status sees
        	// the finished state.
        	setStatus(PlaylistStatus.SAVED);
        	
        	Intent playlistIntent = new Intent();
        	playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        	playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistIntent.putExtra(EXTRA_FILENAME, filename);
        	broadcastManager.sendBroadcast(playlistIntent);
        	
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			e.printStackTrace();
    		broadcastError(filename, null);
		}
	}

	/**
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
    	// The field serves this instance and the preferences serve the static queries. commit
    	// writes synchronously, so the new status is stored before the next step or broadcast.
    	this.status = status;
    	SharedPreferences sharedPreferences = getSharedPreferences(
    			PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
    		if (sharedPrefsEditor != null) {
    	    	sharedPrefsEditor.putString(PLAYLIST_PREF_STATUS, status.name());
        		sharedPrefsEditor.commit();
    		}
    	}
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These queries read the persisted status, not the field, so they answer from any
	 * ContextWrapper even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.LOADING
    			|| storedStatus == PlaylistStatus.EXPANDING;
	}
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.SAVING
    			|| storedStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
    	// A save in progress is left to finish; any other loader still loading or saving is marked
    	// CANCELLED.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null
    			&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first so isLoadingOrExpanding reports true while the file
            	// is read.
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, one day; createLoadIntent always supplies 0, which
                // turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                	return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a cancel that lands after the load
                // completes still yields CANCELLED_LOADING and leaves currentPlaylist unchanged.
                if (cancelled
                		|| (playlistLoader != null && playlistLoader.isCancelled())
                		|| (playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
                } else if (playlist != null) {
                	if (playlist != null) {
                    	Intent playlistIntent = new Intent();
                    	playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    	playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	currentPlaylist = playlist;
                    	playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    	playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    	broadcastManager.sendBroadcast(playlistIntent);
                	}
                } else {
                	// Reached for STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS tells which.
                	Intent playlistIntent = new Intent();
                	playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	playlistIntent.putExtra(EXTRA_STATUS, status.name());
                	playlistIntent.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(playlistIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
    			// Expansion works from the playlist last loaded or expanded; without one it fails
    			// at once.
    			Playlist sourcePlaylist = currentPlaylist;
    			if (sourcePlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			String sourcePlaylistId = sourcePlaylist.id;
                // Each id names a string-array resource; the four arrays are passed to expand in
                // this order.
                int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
            	Playlist playlist = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, sourcePlaylist.id);
            		return;
            	} else if (sourcePlaylist != null) {
            		Resources resources = getResources();
            		if (resources != null) {
                    	this.playlistExpander = new Playlist.PlaylistExpander(
                    			sourcePlaylistId, sourcePlaylist.title);
                    	if (playlistExpander != null) {
                    		String[] fileList = resources.getStringArray(fileListResId);
                    		String[] titlesList = resources.getStringArray(titlesResId);
                    		String[] descriptionsList = resources.getStringArray(descriptionsResId);
                            String[] trackTypesList = resources.getStringArray(trackTypesResId);
                    		playlist = playlistExpander.expand(fileList,
                    				titlesList, descriptionsList, trackTypesList).build();
                    	}
            		}
            	}
            	// Checks the expander's own flag, which a cancel in onStartCommand or onDestroy
            	// sets while expand is running.
            	if (playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, sourcePlaylistId);
            	} else if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
            		// AudioService gets the expanded playlist before currentPlaylist is replaced by
            		// it.
            		AudioService.onPlaylistExpanded(playlist);
                	if (playlist != null) {
                    	Intent playlistIntent = new Intent();
                    	playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    	playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Replaced only on success, so a failed or cancelled expansion keeps the
                    	// source playlist as current.
                    	currentPlaylist = playlist;
                    	playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    	broadcastManager.sendBroadcast(playlistIntent);
                	}
            		// The save runs on the same worker thread after the EXPANDED broadcast, so
            		// receivers get EXPANDED before SAVED or an error.
            		if (saveAfterExpanding) {
            			savePlaylist(playlist, filename);
            		}
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, sourcePlaylistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds when the intent is handled, not when it was
            	// sent.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread ahead of the queued work, so the flags reach a load or
            // expand already running. The intent still goes to super and reaches onHandleIntent,
            // where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistLoader != null) {
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
	}
}
