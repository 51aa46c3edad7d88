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
 * A Service that does the actual loading/expanding/saving of Playlists in the background.
 */
public class Radio78990_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "net.mivorio.dev260045.app408352.Radio78990.PlaylistManager.";
	private static final String PREFS_NAME = "net.mivorio.dev260045.app408352.Radio78990.PlaylistManager";
	private static final String LOAD_ACTION = PACKAGE_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = PACKAGE_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = PACKAGE_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = PACKAGE_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";

	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app408352.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The default max age (in msecs) of a file to be considered "fresh"
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // default to 24 hours

	private LocalBroadcastManager localBroadcast;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Caches the loaded Playlist so the UI does not have to re-load it.
	 */
	private static Playlist loadedPlaylist;

	public Radio78990_PlaylistManager() {
		super("Radio78990_PlaylistManager");
		// This only covers this instance. The persisted status that getStatus reads keeps its last
		// value across instances.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns an Intent suitable for starting the PlaylistManager to load a Playlist with the given fileName
	 *
	 * @param context  A Context.
	 * @param filename The name of the Playlist to load.
	 * @return A new Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio78990_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a file of any age is accepted. The 24
		// hour default only applies when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the PACKAGE_PREFIX for this PlaylistManager.
	 *
	 * @return The PACKAGE_PREFIX
	 */
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * Returns the PlaylistStatus, as saved in the SharedPreferences.
	 *
	 * @param context A context object (ie, what we're running in).
	 * @return The PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant, so
			// renaming a PlaylistStatus constant breaks values already saved.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns true if the PlaylistManager is currently in the process of expanding a Playlist.
	 *
	 * @param context A context (ie, what we're running in).
	 * @return true if the PlaylistManager is currently in the process of expanding a Playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the PlaylistManager is currently in the process of loading a Playlist.
	 *
	 * @param context A context (ie, what we're running in).
	 * @return true if the PlaylistManager is currently in the process of loading a Playlist
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the PlaylistManager is currently in the process of saving a Playlist.
	 *
	 * @param context A context (ie, what we're running in).
	 * @return true if the PlaylistManager is currently in the process of saving a Playlist
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the cached Playlist.
	 *
	 * @return The PlaylistManager's loaded Playlist object.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Sets the loadedPlaylist field to the given Playlist object.
	 *
	 * @param playlist The Playlist object to load as the Radio78990_PlaylistManager's loadedPlaylist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns null when the load fails, is cancelled, throws, or finds the file stale. The status
	 * is set to match except after a failed or cancelled load, where the caller checks the loader
	 * itself.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		// create a new Playlist.PlaylistLoader
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus badLoadingStatus;
			try {
				// load the given fileName (into the Playlist.PlaylistLoader object)
				long start = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// nothing more to do if loading failed or was cancelled
				if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
					// calculate the age of the file we just loaded
					long age = start - playlistLoader.timestamp;
					// Age is measured from when this load began. A negative age (load time in the
					// future) counts as stale. A maxAgeMillisecs of 0 or less turns the check off.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						// file is stale - do not return a Playlist
						setStatus(PlaylistStatus.STALE);
					} else {
						// read the loaded file into a proper Playlist object
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// notify the AudioService that we loaded a Playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// Returning here skips the error status below, so that status is only set after
				// one of the exceptions.
				return playlist;
			} catch (FileNotFoundException e) {
				badLoadingStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				badLoadingStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(badLoadingStatus);
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// use LocalBroadcastManager when broadcasting status back to the caller
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so an interrupted save cannot leave a partly
		// written file.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isActive() || playlistLoader.isPending()) {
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

	// Sets the status in the shared preferences
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reports this.status.
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Reports whatever status was set last, so callers must call setStatus before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * A null playlist or a null or empty fileName falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// save the Playlist object we're passed to the given fileName
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// broadcast back to the caller
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcast.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// if we get here, we could not save - broadcast an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	// Processes the Intent
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// caller wants us to load a Playlist
				// set the status to loading
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms, which is small enough that the int
				// arithmetic does not overflow.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// load the Playlist
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// A loader that reports failure also takes this path and is reported as
				// CANCELLED_LOADING.
				if (cancelled || playlistLoader != null && playlistLoader.hasFailed() || playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (playlist != null) {
						// broadcast back to the caller
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// save the playlist in the static field
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							localBroadcast.sendBroadcast(broadcastIntent);
						}
					} else {
						// broadcast back to the caller
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist left, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						localBroadcast.sendBroadcast(broadcastIntent);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				// set status to expanding
				setStatus(PlaylistStatus.EXPANDING);
				// caller wants us to expand a Playlist stub
				// get the cached Playlist
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.playlistId;
					// A missing extra gives id 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it, sets
					// ERROR_SAVING and broadcasts an error after the successful expand.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
						broadcastError(null, playlistId);
						return;
					} else {
						// expand the Playlist
						Resources res = getResources();

						if (res != null) {
							// create PlaylistExpander
							playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.sourceDir);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(fileResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);


								playlist = playlistExpander.expand(files, titles, descs, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// notify the AudioService that we expanded the Playlist
							AudioService.onPlaylistExpanded(playlist);
							// broadcast back to the caller
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// save the playlist in the static field
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								localBroadcast.sendBroadcast(broadcastIntent);
							}
							// save if appropriate
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// there is no Playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// caller wants us to save a Playlist
				// set the status to saving
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (CANCEL_ACTION.equals(action)) {
				// we've already set the "cancelled" flag in onStartCommand
			}
		}
	}

	/**
	 * Cancelling is handled here on the main thread because queued intents only reach
	 * onHandleIntent after the current one has finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check to see if we're being passed a cancel Intent
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			// if we're active, set the status of the playlistloader to cancelled
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service runs onDestroy, which cancels any loader or expander that is
			// still active.
			stopSelf();
		}
		// The cancel intent is still queued, and it does nothing when it reaches onHandleIntent.
		// cancelled is never cleared, so only a new instance starts uncancelled.
		return super.onStartCommand(intent, flags, startId);
	}
}
