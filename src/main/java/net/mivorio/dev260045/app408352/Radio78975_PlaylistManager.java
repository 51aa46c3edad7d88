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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Results go
 * out as local broadcasts, and the status is also stored in SharedPreferences so other components
 * can read it with getStatus.
 */
public class Radio78975_PlaylistManager extends IntentService {
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening to long. It applies
	 * only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;	// Default maximum age of playlist (1 day in milliseconds)
	private static final String PACKAGE = "net.mivorio.dev260045.app408352.Radio78975";
	
	/**
	 * getStatus and setStatus must use this same file name and key.
	 */
	private static final String PREFS_NAME = PACKAGE + ".PlaylistManager"; 
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a different prefix from actions and broadcasts, so getPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RESID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    
    // Cached current playlist
    private static Playlist currentPlaylist;
    
    
    // Playlist manager status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
        
    // LocalBroadcastManager for sending playlist status back to clients
    private LocalBroadcastManager broadcaster;
  
    // We need to be able to cancel long-running operations
    private volatile boolean cancelled;
    
    // We need a reference to these so we can cancel them
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	
	
	//----------------------------------------------------------------------
	// StartService helper methods.
	// These are used by activities to start this service.
	//----------------------------------------------------------------------	
	
	
	/**
	 * Creates an intent that starts this service to load a playlist
	 * without any age limit.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio78975_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The cast makes the extra a long; getLongExtra returns its default for an int extra,
        // which would bring back the one-day limit. A value of 0 disables the age check in
        // loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
	static Intent loadIntent(Context context, String filename) { return createLoadIntent(context, filename); }

	/**
	 * Gets the prefix shared by the actions and broadcasts of this service
	 * 
	 * @return the preceding prefix
	 */
	public static String getPrefix() {
		// The prefix ends with a dot, so prefix + "broadcast.ERROR" equals BROADCAST_ERROR.
		return PACKAGE + ".PlaylistManager.";
	}

    
    
	//----------------------------------------------------------------------
	// Setters and Getters
	//----------------------------------------------------------------------	
	
    
    /**
     * Gets the status of the playlist service
     * 
     * @return a <code>PlaylistStatus</code> enum value  
     */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no status has been stored yet. Stored values come from
		// status.name() in setStatus, so valueOf maps them back; a name that is no longer in the
		// enum would throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);										
			}
		}
		return status;
	}
	
	
	/**
	 * Sets the internal and external (SharedPreferences) status
	 * of the playlist service
	 * 
	 * @param status - a <code>PlaylistStatus</code> enum value 
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcasts built right after this call read
		// status.name().
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

  
	/**
	 * Gets the playlist that is cached by the PlaylistService
	 * 
	 * @return the currently active <code>Playlist</code> 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	
	
	/**
	 * Sets the current active playlist, which is cached by the PlaylistService
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
	
	
	/**
	 * Checks to see if a playlist expansion is currently underway 
	 * (target IntentService has received request, but request has not yet been
	 * completed) 
	 * 
	 * @return true if an expansion is currently underway
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Checks to see if a playlist load is currently underway (target IntentService
	 * has received request, but request has not yet been completed) 
	 * 
	 * @return true if a load or expansion is currently underway
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// An expansion also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	
	/**
	 * Checks to see if the service is currently busy saving or expanding.
	 * 
	 * @return true if currently saving or expanding
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	
	
	/**
	* Constructor
	*/
	
	public Radio78975_PlaylistManager() {
		super("Radio78975_PlaylistManager");
	}

	
	
	//----------------------------------------------------------------------
	// Overrides
	//----------------------------------------------------------------------	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent sends anything; onCreate runs before the first intent
		// is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, loader holds the playlist being saved, so it is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	
	/**
	 * onHandleIntent is called on an IntentService-defined worker thread when an intent
	 * arrives.  We are free to do whatever we like.  However, we must not return until
	 * we are done, at which point our worker thread will return to the idle state and
	 * await the arrival of a new intent to act on.
	 * 
	 * @param  intent - Holds the Intent that started this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			String action = intent.getAction();

			
			if (ACTION_LOAD.equals(action)) {	// Load playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default is used only if the extra is absent; createLoadIntent always
				// passes 0, meaning no limit.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
				// A null or empty filename is reported as ERROR_LOADING through the error
				// broadcast, not as PLAYLIST_NOT_LOADED.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation takes precedence: even a successfully built playlist is neither
					// cached nor broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is updated before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loadPlaylist returns null without a cancel; STATUS carries
						// the status loadPlaylist left behind.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {	// Expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);
					String filepath = intent.getStringExtra(EXTRA_FILENAME);
					// An empty path disables saving even when it was requested. A null path passes
					// through here, and savePlaylist then reports ERROR_SAVING.
					boolean save = "".equals(filepath) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// the main thread while tracks are being added.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {	
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after the build, so a cancel during addTracks or build reports
					// CANCELLED_EXPANDING even if a playlist came back.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced before the broadcast goes out.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the broadcast, so the status moves on from EXPANDED to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filepath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {	// Save playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is cached; a null cache or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {	// Cancellation is handled in onStartCommand
				
			}
		}
	}
	
	
	/* Called for every start request.
	 * 
	 * We use this callback to check whether the Intent that started this service is a request
	 * to cancel tasks (ACTION_CANCEL) and then perform cleanup tasks.
	 * 
	 * @param  intent  Holds the Intent that started this service.
	 * @param  flags   Information about the request.
	 * @param  startId Identifies the start request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		      String action = intent.getAction();
		      // This runs on the main thread before the intent is queued, so it can reach a task
		      // running on the worker. The cancel intent itself is still queued and does nothing
		      // in onHandleIntent.
		      if (ACTION_CANCEL.equals(action)) {
		    	  // Nothing in this class resets the flag, so it stays set for the rest of this
		    	  // instance's life.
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
	    // super queues the intent for onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
    * This private method provides a simple mechanism for sending error broadcasts back to calling clients. 
    */
	private void broadcastError(String name, String id) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (name != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, name);
        }
	    if (id != null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
	    broadcaster.sendBroadcast(broadcastIntent);
	  }
	
	
	//----------------------------------------------------------------------
	// Utility methods
	//----------------------------------------------------------------------	
	
	private Playlist loadPlaylist(String filepath, long maxAge) {
		Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The time is taken before loading, so age is measured from when the load started.
    			long now = System.currentTimeMillis();
    			loader.load(this, filepath);	// Loading is done by calling this method
    			if (loader.isCancelled() || loader.hasFailed()) {
    				if (loader.hasFailed()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return null;
    			} else {
	    			long age = now - loader.timestamp;
	    			// A maxAge of 0 or less skips the check. Example: a timestamp 90,000,000 ms
	    			// old against 86,400,000 is STALE, and a timestamp in the future (negative
	    			// age) is STALE too.
	    			if (maxAge > 0 && (age < 0 || age > maxAge)) {
	    				setStatus(PlaylistStatus.STALE);
	    				return null;
	    			}
	    			playlist = loader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);										
    			}
    			// Only a fresh load reaches here; the early returns skip notifying AudioService.
    			AudioService.onPlaylistLoaded(playlist);
    		} catch (FileNotFoundException e) {
    			// The status is recorded and null is returned, so the caller broadcasts
    			// PLAYLIST_NOT_LOADED.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
	}

	
	/**
	 * Success broadcasts PLAYLIST_SAVED and returns. A null playlist, a null or empty path, or an
	 * IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filepath) {
		if (playlist != null && filepath != null && !"".equals(filepath)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, which then refers to the save rather than the last
			// load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filepath);
				setStatus(PlaylistStatus.SAVED);
		    	Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
			    broadcaster.sendBroadcast(broadcastIntent);
		    	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filepath, null);
	}

}
