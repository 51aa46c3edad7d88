/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist with string arrays from resources, and saving it back to a
 * file. Each job records its progress through setStatus, which writes both a volatile field and a
 * SharedPreferences entry, so other components can query it through the static readers. Results
 * reach listeners only as LocalBroadcastManager broadcasts, and successful loads and expansions
 * also replace the static currentPlaylist and notify AudioService. A cancel request is handled on
 * the main thread in onStartCommand, where it flags the loader and expander helpers that the
 * worker thread is using.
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
 * Intents are queued and handled in order on one worker thread, so a load, an expand and a save
 * never overlap within this service.
 */
public class Radio78970_PlaylistManager extends IntentService
{
	// Actions
	public static final String ACTION_LOAD = "net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED =
			"net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.ERROR";
	
	// Extras
	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
	

    // Defaults
    private static final long DEFAULT_MAX_STALE_AGE = 24 * 60 * 60 * 1000;	// 24 hours

    // Shared Prefs file name
	private static final String PREFS_FILE_NAME = "net.mivorio.dev260045.app408352.Radio78970.PlaylistManager";

	// The main playlist for the app
	private static Playlist currentPlaylist;

    /**
     * Set in onCreate, so it is ready before any intent is handled; every result and error
     * broadcast goes through it and is seen only by receivers registered with this app's
     * LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    // Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Helpers
    private volatile Playlist.PlaylistLoader loader;	// Loader helper
    /**
     * Written by the worker thread during an expand and read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;	// Expander helper
    /**
     * Set only by ACTION_CANCEL in onStartCommand; the load path checks it after loading, and the
     * expand path checks it before expanding.
     */
    private volatile boolean cancelled;	// If we have been cancelled

	public Radio78970_PlaylistManager()
	{
		super("Radio78970_PlaylistManager");
	}
	
	/**
	 * Shared prefix of the action and broadcast strings; the extra keys use a different prefix, so
	 * it does not match them.
	 */
	public static String getActionPrefix()
	{
		return "net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.";  
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 hours; createLoadIntent passes 0, which turns
				// the age check in loadFile off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_STALE_AGE);

				// A missing or empty filename ends the job as ERROR_LOADING; the error broadcast
				// carries the filename only when it is non-null.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Do the work in this thread
					Playlist playlist = loadFile(filename, maxAge);

					// A cancellation from any source wins over the result, so a playlist that was
					// fully built is still dropped here.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// Send not loaded broadcast
						Intent intent2 = new Intent();
						// Reached without cancellation when loadFile returned nothing;
						// EXTRA_STATUS then holds STALE, NOT_FOUND or ERROR_LOADING so receivers
						// can tell why.
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
                    else
                    {
                        if (playlist != null)
                        {
                            // Send loaded broadcast
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so a receiver
                            // that calls getCurrentPlaylist already sees the new one.
                            currentPlaylist = playlist;	// Make it the current playlist
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Kept outside the block so the later error broadcasts can still name the source
				// playlist.
				String sourcePlaylistId = null;

				// Loaded playlist
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
                    sourcePlaylistId = sourcePlaylist.id;
					// Each id defaults to 0 when absent; callers must pass all four, because every
					// one is looked up with getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveAfterExpanding = false;
					
					// A null filename also passes this test, so the save flag is read;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
	
					// Do the work in this thread
					Playlist playlist = null;
	
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else
					{
						if (sourcePlaylist != null)
						{
							// Load expanded arrays from resources
							Resources resources = this.getResources();
							if (resources != null)
							{
								// The expander starts from the source playlist's id and name and
								// is stored in the field before expand runs, so onStartCommand can
								// cancel it mid-expand.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (expander != null)
								{
									String files2[] = resources.getStringArray(filesResId); 
									String titles2[] = resources.getStringArray(titlesResId); 
									String descriptions2[] = resources.getStringArray(descriptionsResId); 
									String trackTypes2[] = resources.getStringArray(trackTypesResId);
									
	
									// Expand with the extra arrays and build
									playlist = expander.expand(files2, titles2, descriptions2, trackTypes2).build();
								}
							}
						}
					}
	
					// Checked again after expanding, because a cancel that arrives during expand
					// reaches the expander rather than the cancelled check above.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (playlist != null)
					{
						// EXPANDED is set first; an optional save that follows moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Set it to be used by AudioService
						AudioService.onPlaylistExpanded(playlist);
	
						// Send broadcast
						if (playlist != null)
						{
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						
						if (saveAfterExpanding)
						{
							// Save
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when this intent is handled; with no current
                // playlist, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
			}
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier load or expand is still running on the worker thread.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action))
	        {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which cancels the helpers again; the cancel intent
                // is still passed to super and later does nothing in onHandleIntent.
                stopSelf();
	        }        
        }
	
        return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	public void onDestroy()
	{
        // The loader is left alone during a save, because savePlaylist reuses this field for the
        // loader that writes the file.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isActive() || loader.isStopping())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isActive() || expander.isPending())
            {
                expander.cancel();
            }
        }

		super.onDestroy();
	}

	// Load a playlist from a file
	private Playlist loadFile(String filename, long maxAge)
	{
		Playlist playlist = null;

        // Stored in the field before load is called, so onStartCommand and onDestroy can mark it
        // cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus errorStatus;
			try
			{
				long startTime = System.currentTimeMillis();

                // Load the file
				loader.load(this, filename);

                if (!loader.hasFailed() && !loader.isCancelled())
                {
                    // For example, if the load starts 25 hours after the file's timestamp,
                    // lastModAge is 90,000,000 ms; that exceeds the 86,400,000 ms default, so the
                    // playlist is reported as STALE and not built.
                    long lastModAge = startTime - loader.timestamp;
                    // A maxAge of 0 or less accepts any age; a timestamp later than startTime
                    // makes the age negative, which counts as stale when a limit applies.
                    if (maxAge <= 0 || (lastModAge >= 0 && lastModAge <= maxAge))
                    {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent runs its
                        // cancellation check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled without failing, the status stays LOADING and
                // onHandleIntent turns it into CANCELLED_LOADING.
                return playlist;
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Store the error status
			setStatus(errorStatus);
		}

		return playlist;
	}

	// Save a playlist to a file
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field with one wrapping the playlist; onDestroy skips
			// cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Send saved broadcast
				Intent intent2 = new Intent();
				intent2.setAction(BROADCAST_PLAYLIST_SAVED);
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent2);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Receivers tell the failure kind apart only through EXTRA_STATUS, so the status must be set
	 * before this is called.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast an error (not loaded, cancelled etc)
		Intent intent2 = new Intent();
		intent2.setAction(BROADCAST_ERROR);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent2.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent2);
	}

	// Write the status to shared preferences and an in-memory store
	private void setStatus(PlaylistStatus newStatus)
	{
		// The volatile field serves this instance, while the preference entry serves the static
		// readers, which have no instance.
		status = newStatus;
		
		// commit() writes synchronously, so the status is stored before
		// the next step runs.
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Builds an explicit load intent with a max age of 0, so the file is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
				context,
				Radio78970_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;		
	}
	
	// Read the status from shared preferences
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// Without a stored entry the status reads as UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// the entry is written only by setStatus from a constant's name().
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper); 
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The playlist is static and has no locking; the worker thread replaces it on a successful
	 * load or expand.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

	/**
	 * These four methods only forward to the methods above under other names.
	 */
	static String getPrefix() { return getActionPrefix(); }
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) { return readStatus(contextWrapper); }
	static Playlist getLoadedPlaylist() { return getCurrentPlaylist(); }
	static void setPendingPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
