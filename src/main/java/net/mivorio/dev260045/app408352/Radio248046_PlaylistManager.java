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

import net.mivorio.dev260045.app408352.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app408352.Playlist.PlaylistLoader;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio248046_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives any one service instance; set by a successful load or
	 * expand, read by save and expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * or expander while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel request and never cleared, so every later request handled by this
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast read
	 * this field, so set it before sending.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static final String ACTION_LOAD = "net.mivorio.dev260045.app408352.Radio248046.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "net.mivorio.dev260045.app408352.Radio248046.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "net.mivorio.dev260045.app408352.Radio248046.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "net.mivorio.dev260045.app408352.Radio248046.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app408352.Radio248046.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app408352.Radio248046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app408352.Radio248046.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_SAVE_ERROR = "net.mivorio.dev260045.app408352.Radio248046.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app408352.Radio248046.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String STATUS = "STATUS";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
	
	/**
	 * Keep the trailing dot: the shared preferences file name is this prefix minus its last
	 * character.
	 */
	private static final String PREFIX = "net.mivorio.dev260045.app408352.Radio248046.PlaylistManager.";

	public Radio248046_PlaylistManager() {
		super("Radio248046_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist skip the age check, so a
	 * file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Create the intent and set the action
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio248046_PlaylistManager.class);
		// Provide details about the playlist to be loaded
		intent.putExtra(EXTRA_FILENAME, filename);
		// Default the max age to 0 milliseconds
		long ageMilliseconds = 0;
		// Put the age of the oldest playlist file that can be loaded into the intent
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, ageMilliseconds);
		return intent;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Returns null on cancellation, loader failure, a stale file, a missing file or an IO error.
	 * All but cancellation set a status of their own; cancellation leaves the status as it was,
	 * LOADING when called from onHandleIntent. Age example: maxAge 86,400,000 and a file stamped
	 * 90,000,000 ms ago gives STALE. A timestamp later than now gives a negative age, which is
	 * also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Load the playlist from the specified file, unless it is older than the maximum age
		Playlist playlist = null;
		// Stored in the field rather than a local so a cancel request can reach it while load() is
		// running.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Get the current time
				long now = System.currentTimeMillis();
				// Load the playlist with the given filename
				playlistLoader.load(this, filename);
				// If the loading task was cancelled or failed...
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// Return without a playlist
					return playlist;
				}
				// Calculate the age in milliseconds
				long ageMilliseconds = now - playlistLoader.timestamp;
				// If a maximum age in milliseconds was specified...
				if (maxAge > 0) { 
					// If invalid age...
					if (ageMilliseconds < 0 || ageMilliseconds > maxAge) {
						// Indicate that the file was stale
						setStatus(PlaylistStatus.STALE);
						// Return with a null playlist
						return null;
					}
				}
				// Use the loader
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Make this playlist available to clients though the service
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted, so callers need no service instance. It returns
	 * UNKNOWN if nothing is stored. A stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Get shared preferences
		SharedPreferences sp = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			// If a status has been stored...
			if (sp.contains(STATUS)) {
				// Get the playlist status
				String statusName = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				// Parse into playlist status
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/**
	 * Sends the same action for save, load and expand failures and for cancellations; receivers
	 * tell them apart by the status extra, which is the current value of the status field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, reports ERROR_SAVING without touching the
	 * loader. Otherwise this replaces playlistLoader, so onDestroy then sees the saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean exception = true;
		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					exception = false;
				}
			}
		}
		if (!exception) {
			setStatus(PlaylistStatus.SAVING);
			// Write the playlist to file...
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast a message to notify listening activities that the playlist has been saved
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast a message to notify listening activities that the playlist could not be saved
			broadcastError(filename, null);
		}
	}
	
	/**
	 * These helpers read the persisted status, which stays after the service stops; they reflect
	 * the last status written, not whether work is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING ? true : false;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ? true : false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ? true : false;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Get shared preferences
		SharedPreferences sp = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// Commit changes to shared preferences
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get the local broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a write in progress is left to finish; a load
		// in progress is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * IntentService runs this on one worker thread, one intent at a time, so a cancel only takes
	 * effect through the fields set in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is missing;
				// createLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 24 * 60 * 60 * 1000L);
				boolean exception = true;
				if (filename != null) {
					if (!"".equals(filename)) {
						// Indicate that there has been no exception
						exception = false;
					}
				}
				if (!exception) {
					// Load the playlist from file
					Playlist playlist = loadPlaylist(filename, maxAge);
					// If the task has been cancelled...
					boolean loading = false;
					// Cancellation is checked after the load returns, so a cancel that arrived
					// mid-load suppresses the loaded broadcast even if a playlist was read. An
					// expander left cancelled by an earlier request also counts here.
					if (playlistLoader != null) {
						if (playlistLoader.isCancelled()) {
							loading = true;
						}
					}
					boolean expanding = false;
					if (playlistExpander != null) {
						if (playlistExpander.isCancelled()) {
							expanding = true;
						}
					}
					if (cancelled || loading || expanding) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast a message to notify listening activities that the loading of the playlist was cancelled
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// Check validity again
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the loaded playlist as the current one
							Radio248046_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast a message to notify listening activities that the loading failed
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if its input is rejected.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio248046_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio248046_PlaylistManager.currentPlaylist;
				boolean exception = true;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					exception = false;
				}
				String filename = null;
				if (!exception) {
					// A missing resource id reads as 0, which Resources.getStringArray rejects
					// with Resources.NotFoundException, so all four extras must be supplied.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename disables saving. A null filename still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Assume failure - variable initialisation
					Playlist playlist2 = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {	
						// If there is a current playlist to expand...
						if (playlist != null) {
							// Get access to resources
							Resources resources = getResources();
							if (resources != null) {
								// Create the expander
								playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesArrayId);
									String[] titles = resources.getStringArray(titlesArrayId);
									String[] descriptions = resources.getStringArray(descriptionsArrayId);
									String[] trackTypes = resources.getStringArray(trackTypesArrayId);
									playlist2 = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}
					// Checked after expand() returns, so a cancel during expansion drops the
					// result and keeps the previous current playlist.
					if (playlistExpander != null) {
						if (playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}
					if (playlist2 != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Make this playlist available to clients though the service
						AudioService.onPlaylistExpanded(playlist2);
						if (playlist2 != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the expanded playlist as the current one
							Radio248046_PlaylistManager.currentPlaylist = playlist2;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// If we're to save after expanding...
						if (saveAfterExpanding) {
							savePlaylist(playlist2, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread even while onHandleIntent is busy, which is why cancellation sets
	 * the volatile fields here instead of waiting in the intent queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if the intent is to cancel the current playlist load/save
		if (intent != null) {
			// If the load should be cancelled...
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// If there is a loader...
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				// If there is an expander...
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// onDestroy follows and repeats the loader and expander cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
