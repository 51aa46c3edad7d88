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
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread. It
 * writes its status to shared preferences so other components can read it through the static
 * helpers, and it reports results over LocalBroadcastManager.
 */
public class Radio254442_PlaylistManager extends IntentService
{
    public Radio254442_PlaylistManager()
    {
        super("Radio254442_PlaylistManager");
    }

    /**
     * Creates a service intent that loads a playlist from a file, whatever its age
     * @param context A Context of the application package implementing
     * this class.
     * @param filename The filename of the playlist to load
     * @return The intent to start this service with
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
        		Radio254442_PlaylistManager.class);
       	loadIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
       	// A max age of 0 loads the saved playlist whatever its age. If this extra is left out,
       	// onHandleIntent falls back to 24 hours.
       	loadIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

       	return loadIntent;
    }

    static Intent getLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }

    /**
     * Playlist manager action prefix
     * @return the prefix of the playlist manager's actions and broadcasts
     */
    public static String getActionPrefix()
    {
    	return "net.mivorio.dev260045.app408352.Radio254442.PlaylistManager.";
    }

	/**
	 * Loads a playlist from a file, recording the outcome in the status
     * @param filename The filename of the playlist to load
     * @param maxAgeMillisecs Maximum age of the saved playlist in milliseconds;
     * 0 or less loads it whatever its age
     * @return The loaded playlist, or null if it is stale, missing or could not be read
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
        Playlist playlist = null;
       	loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				Long tic = System.currentTimeMillis();
				loader.readHeader(this, filename);
				// If the header read was cancelled, no status is set here, so the caller's
				// LOADING stays in place and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long checkMillis = loader.timestamp;
					long timeDiff = tic - checkMillis;
					// Age is only checked when maxAgeMillisecs > 0. A save time in the future
					// (negative diff) counts as stale. Example: with max 86,400,000 ms, a save
					// made 90,000,000 ms ago is STALE.
					if (maxAgeMillisecs > 0L && (timeDiff < 0L || timeDiff > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException eFileNotFound)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException eIO)
			{
				eIO.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The full status of playlist manager from shared preferences
     * @param cwContext The context containing the preferences holding the status value
	 * @return The encoded status
	 */
	static PlaylistStatus readStatus(ContextWrapper cwContext)
	{
		// Default value
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Get the shared prefs store and if it's there, reference the appropriate XML file
		ContextWrapper cw = cwContext;
		// The file name and the "STATUS" key must match those used by setStatus.
		SharedPreferences settings = cw.getSharedPreferences("net.mivorio.dev260045.app408352.Radio254442.PlaylistManager", Context.MODE_PRIVATE);
		// If the settings file exists
		if (settings != null)
		{
			// Extract the status from it and convert to a PlaylistStatus value
			if (settings.contains("STATUS"))
			{
				String strStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// The stored string must be the name of a PlaylistStatus constant. If a constant
				// is renamed, valueOf throws IllegalArgumentException for a value saved earlier.
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}

	/**
	 * Sends a broadcast informing that an error has occurred while loading, expanding or saving a playlist
	 * @param filename The playlist's filename, if any
	 * @param playlistID The playlist's ID, if any
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intError = new Intent();
		intError.setAction(getActionPrefix() + "broadcast.ERROR");
		intError.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status field as it is at call time, so every caller sets the status
		// first.
		intError.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
		if ( filename != null )
			intError.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
		if ( playlistID != null )
			intError.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(intError);
	}

	/**
	 * currentPlaylist is static, so it is shared by every instance of the service and outlives a
	 * destroyed one in the same process.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file and broadcasts the result
	 * @param playlist Playlist containing the streams to be played
	 * @param filename Filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// If I have a null playlist or filename, it will fail, so show an error instead
        if ( playlist == null || filename == null || "".equals(filename) )
        {
      		setStatus(PlaylistStatus.ERROR_SAVING);
      		broadcastError(filename, null);
        }
        else
        {
    		setStatus(PlaylistStatus.SAVING);
       		// Set up playlist saving
       		loader = new Playlist.PlaylistLoader(playlist);
       		if (loader != null)
       		{
       			try
       			{
						loader.save(this, filename);

       	           	setStatus(PlaylistStatus.SAVED);
       	           	Intent intSaved = new Intent();
       	           	intSaved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
       	            intSaved.addCategory(Intent.CATEGORY_DEFAULT);
       	            intSaved.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
       	            broadcastManager.sendBroadcast(intSaved);
       			}
       			catch (IOException e)
       			{
       				e.printStackTrace();
       	           	setStatus(PlaylistStatus.ERROR_SAVING);
       	           	broadcastError(filename, null);
     			}
       		}
       	}
	}

	/**
	 * Updates the shared preferences that contain the status of the playlist manager
	 * @param updateStatus The latest playlist manager status
	 */
	private void setStatus(PlaylistStatus updateStatus)
	{
		this.status = updateStatus;
		// Get the shared prefs store and if it's there, reference the appropriate XML file
		SharedPreferences settings = getSharedPreferences("net.mivorio.dev260045.app408352.Radio254442.PlaylistManager", Context.MODE_PRIVATE);
		// If the shared prefs file is there
		if (settings != null)
		{
			// Get an editor object and save the status in the shared prefs store
			SharedPreferences.Editor prefsEd = settings.edit();
			if (prefsEd != null)
			{
				prefsEd.putString("STATUS", this.status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				prefsEd.commit();
			}
		}
	}

	/**
	 * @return The playlist currently held by the playlist manager
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Whether or not a playlist is currently being expanded
     * @param context An application package context
	 * @return boolean saying whether a playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether or not a playlist is currently being loaded or expanded
     * @param context An application package context
	 * @return boolean saying whether a playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether or not a playlist is currently being saved or expanded
     * @param context An application package context
	 * @return boolean saying whether a playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// A running load is cancelled on destroy, except while saving, so that a save already
		// under way is not cut short.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		String action = intent.getAction();
    		if (action != null)
    		{
	    		// Playlist to be loaded
     		   	if ((getActionPrefix() + "action.LOAD").equals(action))
	    		{
		        	setStatus(PlaylistStatus.LOADING);
		        	// Get the filename of the playlist
		        	String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
		        	// Max age before saved one is too stale
		        	long maxAge = intent.getLongExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*3600000);
		        	// No filename? That didn't work
		        	if (filename == null || "".equals(filename))
		        	{
		      			setStatus(PlaylistStatus.ERROR_LOADING);
		      			broadcastError(filename, null);
	    			}
	    			else
	    			{
		        		// Load the playlist prior to expanding it
		        		Playlist playlist = loadPlaylist(filename, maxAge);
		        		// If loading was cancelled
		        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		        		{
		  		           	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        			broadcastError(filename, null);
		        		}
		        		else
		        		{
		        			// If not null, I can expand it, so broadcast it
		        			if (playlist != null)
		        			{
   				            	if (playlist != null)
						        {
   				            		Intent intPlaylistLoaded = new Intent();
		 				            intPlaylistLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		 				            intPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		 				            // Save the playlist for later
		 				            setCurrentPlaylist(playlist);
		 			            	intPlaylistLoaded.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
		 				           	intPlaylistLoaded.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		 				           	broadcastManager.sendBroadcast(intPlaylistLoaded);
		 						}
		        			}
		        			else
			        		{
			        			Intent intPlaylistLoaded = new Intent();
			       	            intPlaylistLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			       	            intPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			                   	// status holds whatever loadPlaylist left. That is STALE,
			                   	// NOT_FOUND or ERROR_LOADING.
			                   	intPlaylistLoaded.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
			                   	intPlaylistLoaded.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
			       	            broadcastManager.sendBroadcast(intPlaylistLoaded);
			        		}
		        		}
		        	}
	        	}
	        	// Playlist to be expanded with extra items
        		else if ((getActionPrefix() + "action.EXPAND").equals(action))
        		{
	        		// Set the service status
		        	setStatus(PlaylistStatus.EXPANDING);
	        		Playlist playlist = getCurrentPlaylist();
		        	if (playlist != null)
		        	{
		        		String playlistID = playlist.id;
	        			// These IDs must name string array resources. The default 0 names no
	        			// resource, and getStringArray throws Resources.NotFoundException for it.
	        			int filesResID = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", 0);
	        			int titlesResID = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", 0);
	        			int descriptionsResID = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	         			int trackTypesResID = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	         			String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
	         			// An empty filename turns saving off. A null filename with the flag set
	         			// still reaches savePlaylist, which reports ERROR_SAVING.
	         			boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			        	Playlist expandedPlaylist = null;
			        	// If I've been cancelled during loading, quit
		        		if (cancelled)
		        		{
		  		           	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        			broadcastError(null, playlist.id);
		        			return;
		        		}
		        		else if (playlist != null)
			        	{
			        		Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null)
								{
									String[] resFiles = resources.getStringArray(filesResID);
									String[] resTitles = resources.getStringArray(titlesResID);
									String[] resDescriptions = resources.getStringArray(descriptionsResID);
									String[] resTrackTypes = resources.getStringArray(trackTypesResID);
									expandedPlaylist = expander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).toPlaylist();
								}
							}
			        	}
		        		// If I was cancelled during expanding, quit
		        		if (expander != null && expander.isCancelled())
		        		{
		  		           	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        			broadcastError(null, playlistID);
		        		}
		        		else
		        		{
		        			// If not null, I can expand it, so broadcast it
				        	if (expandedPlaylist != null)
				        	{
				        		setStatus(PlaylistStatus.EXPANDED);
				        		AudioService.onPlaylistExpanded(expandedPlaylist);
						        if (expandedPlaylist != null)
						        {
				            		Intent intPlaylistExpanded = new Intent();
				 		            intPlaylistExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				 		            intPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
				 		            // Save the playlist for later
				 		            setCurrentPlaylist(expandedPlaylist);
				 		           	intPlaylistExpanded.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				 		           	broadcastManager.sendBroadcast(intPlaylistExpanded);
				 				}
				            	// If I'm to save after expanding, save the playlist
			        			if (saveAfter)
				        			savePlaylist(expandedPlaylist, filename);
				        	}
				        	else
			        		{
			  		           	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        			broadcastError(null, playlistID);
			        		}
		        		}
		        	}
		        	else
	        		{
	  		           	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, null);
	        		}
	        	}
	        	// Playlist to be saved to file
	        	else if ((getActionPrefix() + "action.SAVE").equals(action))
	        	{
	        		// Set the service status
		        	setStatus(PlaylistStatus.SAVING);
		        	// Get the playlist to save out
	        		Playlist playlist = getCurrentPlaylist();
		        	String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
		        	// Save it, or report an error if there is nothing to save
		        	savePlaylist(playlist, filename);
	        	}
	        	// Cancelling is handled in onStartCommand
	        	else if ((getActionPrefix() + "action.CANCEL").equals(action))
	        	{
	        	}
    		}
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
    		String action = intent.getAction();
    		if (action != null)
    		{
    			if ((getActionPrefix() + "action.CANCEL").equals(action))
    			{
    				// onStartCommand runs on the main thread, so this takes effect while the
    				// worker thread is busy with an earlier intent. stopSelf then ends the service
    				// once it is idle.
    				cancelled = true;
    				if (loader != null)
    					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    				if (expander != null)
    					expander.cancel();
    				stopSelf();
    			}
    		}
    	}
    	// super queues the intent, CANCEL included, for onHandleIntent on the worker thread.
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
     private LocalBroadcastManager broadcastManager;
     private volatile boolean cancelled;
    private static Playlist currentPlaylist;
}
