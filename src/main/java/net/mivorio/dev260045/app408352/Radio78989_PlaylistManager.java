/*
 * Loads, expands and saves playlists one request at a time on the worker thread of an
 * IntentService, and reports each outcome with a local broadcast. Each step records a status both
 * in a volatile field and in a private SharedPreferences file, so static helpers can query
 * progress without a service instance. A load reads a file through Playlist.PlaylistLoader,
 * rejects it if it is too old, then stores it as the static current playlist and tells
 * AudioService. An expand rebuilds the current playlist from four string-array resources and can
 * chain a save. Cancel intents are handled in onStartCommand on the main thread, so they can flag
 * the loader and expander while onHandleIntent is still busy with an earlier request.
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
 * IntentService queues the intents it is started with and hands them one by one to onHandleIntent,
 * so load, expand and save never overlap within one instance.
 */
public class Radio78989_PlaylistManager extends IntentService {

    // Prefix of the action and broadcast names
    private static final String PREFIX = getActionPrefix(); 
    
    // Intent actions
    private static final String ACTION_LOAD   = PREFIX + "action.LOAD";   
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND"; 
    private static final String ACTION_SAVE   = PREFIX + "action.SAVE";   
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL"; 
    
    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";     
    /**
     * Sent when a load ends without a playlist and without a cancel; its status extra is STALE,
     * NOT_FOUND or ERROR_LOADING as set by loadPlaylist. Empty filenames, cancels and save and
     * expand failures use BROADCAST_ERROR instead.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; 
    private static final String BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";   
    private static final String BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";      
    private static final String BROADCAST_ERROR               = PREFIX + "broadcast.ERROR";               
    
    // Extras
    private static final String EXTRA_FILENAME                      = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID                  = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                 = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID           = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID            = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns the age check off; createLoadIntent sends 0, and a load intent
     * without this extra gets DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS             = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING          = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID                   = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                        = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";

    // Preferences
    private static final String PREFS_FILE    = "net.mivorio.dev260045.app408352.Radio78989.PlaylistManager";    
    /**
     * Holds a PlaylistStatus constant name, which getStatus turns back into the enum with valueOf.
     */
    private static final String PREF_STATUS   = "STATUS";
    
    // Package-visible constants
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 Day in milliseconds
    
    // The current Playlist
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel this
	 * while onHandleIntent uses it on the worker thread; a new loader is made for each load and
	 * each save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and not reset by this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set; broadcasts read this field, while the static queries
	 * read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio78989_PlaylistManager() {
    	// The name passed to the superclass is used for the worker thread.
    	super("Radio78989_PlaylistManager");
	}
    
    /**
     * Creates an intent, with the correct action and extras, which can be
     * used to load a Playlist from a file.
     * @param context
     * @param filename The name of the playlist file.
     * @return The intent created.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio78989_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// Zero disables the age check in loadPlaylist, so a file of any age is accepted.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns null when cancelled, stopped, stale or failed. Every case except cancel also
     * sets a status, so the caller can tell them apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist result = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader == null) return null;
        PlaylistStatus statusResult;
        try {
            // The time is taken before the load starts, so the time spent reading the file is not
            // counted as age.
            long nowMillis = System.currentTimeMillis();
	    	playlistLoader.load(this, filename);
			// A cancel returns without setting a status. onHandleIntent checks the cancel flags
			// next and reports CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.isStopped()) {
				// A stopped loader counts as a load error, while a cancelled one leaves the status
				// at LOADING for onHandleIntent to change.
				if (playlistLoader.isStopped()) setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
	        long age = nowMillis - playlistLoader.timestamp;
	        // With the default maxAge of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE;
	        // a timestamp in the future gives a negative age and is STALE too.
	        if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
	        	setStatus(PlaylistStatus.STALE);
	        	return null;
	        }
        	result = playlistLoader.toPlaylist(Radio78989_PlaylistManager.this);
        	setStatus(PlaylistStatus.FRESH);
        	// AudioService hears of the playlist here, before onHandleIntent makes it the current
        	// playlist and broadcasts it.
        	AudioService.onPlaylistLoaded(result);
        	return result;
        } catch (FileNotFoundException e) {
            statusResult = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            statusResult = PlaylistStatus.ERROR_LOADING;
        }
        // Only the two catch branches reach this point, so result is still null here.
        setStatus(statusResult);
        return result;
    }
    
    /**
     * The status extra comes from the field, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
    }
    
     private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replacing the loader while the status is SAVING lets onDestroy see that a save is
        	// running and leave it alone.
        	playlistLoader = new Playlist.PlaylistLoader(playlist);
        	if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                // Broadcast result
            	broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously on the calling thread, so another component calling getStatus
     * right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Gets the current Playlist.
     * @return The current Playlist, or null if there is none. 
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    /**
     * Saves a reference to the current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		// A static field, so the playlist outlives this service instance and is shared by every
		// caller in the process.
		Radio78989_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Radio78989_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus managerStatus = Radio78989_PlaylistManager.getStatus(context);
		return managerStatus == PlaylistStatus.LOADING || managerStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus managerStatus = Radio78989_PlaylistManager.getStatus(context);
		return managerStatus == PlaylistStatus.SAVING || managerStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A missing key gives UNKNOWN; a stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains(PREF_STATUS)) {
	        result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	    return result;
    }
	
	/**
	 * Called while PREFIX is being initialised, so it returns a literal and reads no other static
	 * field.
	 */
	public static String getActionPrefix() {
	    return "net.mivorio.dev260045.app408352.Radio78989.PlaylistManager.";
	}
    
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every sendBroadcast call happens in onHandleIntent, which only runs after onCreate has
		// set this.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
		    if (playlistExpander.isRunning() || playlistExpander.isPending()) {
		        playlistExpander.cancel();
		    }
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so observers see the request
            	// at once even if it fails right away.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            		Radio78989_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist result = loadPlaylist(filename, maxAge);
            	// Any cancel flag overrides the status loadPlaylist set, including a cancel that
            	// arrived while the load was running or an expander cancelled earlier on this
            	// instance.
            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
            	        (playlistExpander != null && playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
            		return;
            	}
            	if (result != null) {
            		if (result != null) {
            	        Intent broadcastIntent = new Intent();
            	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	    	// The current playlist is replaced before the broadcast is sent, so
            	    	// receivers calling getCurrentPlaylist get the new one.
            	    	Radio78989_PlaylistManager.setCurrentPlaylist(result);
            	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        // Broadcast result
            	    	broadcastManager.sendBroadcast(broadcastIntent);
            		}
            	} else {
                    Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expansion works on the current playlist and fails with ERROR_EXPANDING if none
            	// has been loaded.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist oldPlaylist = Radio78989_PlaylistManager.getCurrentPlaylist();
            	String originalPlaylistId = null;
            	if (oldPlaylist != null) {
            		originalPlaylistId = oldPlaylist.id;
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	// All four resource ids must be given; an id left at 0 makes getStringArray throw
            	// Resources.NotFoundException.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The expanded playlist is saved only when the flag is set and the filename is not
            	// empty.
            	boolean save = !"".equals(filename) &&
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	Playlist result = null;
            	// A cancel that came before this request started stops it before any resources are
            	// read.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, oldPlaylist.id);
            		return;
            	} else if (oldPlaylist != null) {
            		Resources resources = getResources();
            		if (resources != null) {
	            		// The expanded playlist keeps the old id and title. Description, image,
	            		// creator and options are not copied.
	            		playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
	            		if (playlistExpander != null) {
		            		String filesArray[] = resources.getStringArray(filesResId);
		            		String titlesArray[] = resources.getStringArray(titlesResId);
		            		String descriptionsArray[] = resources.getStringArray(descriptionsResId);
		            		String trackTypesArray[] = resources.getStringArray(trackTypesResId);
		            		result = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
	            		}
            		}
            	}
            	// A cancel during expand wins over any result, and the result is discarded.
            	if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, originalPlaylistId);
            		return;
            	}
            	if (result != null) {
            		// AudioService gets the expanded playlist before it becomes the current one at
            		// the broadcast below.
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(result);
            		if (result != null) {
	            		Intent broadcastIntent = new Intent();
	        	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	    	Radio78989_PlaylistManager.setCurrentPlaylist(result);
	        	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	                    broadcastManager.sendBroadcast(broadcastIntent);
            		}
            		// The save reports its own SAVED or ERROR_SAVING status and broadcast after
            		// the EXPANDED broadcast.
            		if (save) {
            			savePlaylist(result, filename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, originalPlaylistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever playlist is current; if there is none, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, before it is queued, so a cancel
		// reaches work already running in onHandleIntent.
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
               // Stops the service with no start id, which leads to onDestroy and its own cancel
               // pass.
               stopSelf();
            }
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
