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
 * An {@link IntentService} subclass for managing playlists asynchronously. This service has a
 * work queue for handling asynchronous requests made in {@link Intent}s. Multiple requests are
 * handled on a single worker thread and they may take as long as needed.
 */
public class Radio135823_PlaylistManager
	extends IntentService {
	/**
	 * Action fired to load playlist
	 */
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.action.LOAD";

	/**
	 * Action fired to expand loaded playlist
	 */
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.action.EXPAND";

	/**
	 * Action fired to save playlist back to file
	 */
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.action.SAVE";

	/**
	  * Action fired to cancel loading and expanding
	  */
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Receivers match these actions through getActionPrefix(). The EXTRA_ keys use a different
	 * prefix without "Radio135823.".
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.ERROR";

	// Preferences holding the service status for other components
	private static final String PREFERENCES = "net.mivorio.dev260045.app408352.Radio135823.PlaylistManager";
	/**
	 * Stores a PlaylistStatus name. readStatus() turns it back with valueOf(), so only enum names
	 * may be written here.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy() reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request, and nothing here clears it. Every LOAD or EXPAND this instance
	 * handles afterwards reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives this service instance. LOAD and EXPAND replace it on success, and
	 * SAVE writes whatever it holds.
	 */
	private static Playlist sharedPlaylist;

	// Broadcaster to send results back to listeners
	private LocalBroadcastManager broadcaster;

	/**
	 * Create an bare instance of the PlaylistManager
	 */
	public Radio135823_PlaylistManager() {
		super("Radio135823_PlaylistManager");
	}

	/**
	 * Create intent for loading a playlist
	 * @param context The context to use
	 * @param filename The filename to load
	 * @return Intent ready to fire
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio135823_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check in loadPlaylist() off. The one-day default in onHandleIntent
		// applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Shared prefix of the ACTION_ and BROADCAST_ strings, for receivers that filter by prefix.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.";
	}

	/**
	 * Load playlist using a newly-created loader, after first checking its age with the
	 * loader.
	 * @param filename Filename containing playlist
	 * @param maxAgeMillisecs Maximum age of original playlist. If this is greater than zero, then
	 * the playlist will not load if it is older than that, nor if the playlist's age is negative.
	 * @return Playlist loaded, or {@code null} on any error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long time;

		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open(), so the age is measured from when the request began, not
				// from when opening finished.
				time = System.currentTimeMillis();

				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = time - loader.timestamp;
					// Example: with maxAgeMillisecs 3600000, a timestamp 4000000 ms old is STALE.
					// A timestamp 1000 ms in the future gives age -1000 and is STALE too.
					if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs)) {
						newPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						// Playlist too old, so return now
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else {
					// Loading cancelled or failed, so return now
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Read status from shared preferences
	 * @param cw Context for reading
	 * @return Read-in status
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			String statusStr = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// An unknown stored name makes valueOf() throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * Broadcast an error, including the current status, associated playlist file, and
	 * playlist id. From the latter two values, one may be null, depending on location
	 * of error.
	 * @param filename Associated playlist file (or {@code null} if none)
	 * @param playlistId Associated playlist id (or {@code null} if none)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Set shared playlist from an external source
	 * @param playlist Playlist to set
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Save loaded playlist back to file
	 * @param playlist Playlist to save
	 * @param filename Filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty filename skips straight to ERROR_SAVING plus an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Create loader holding the playlist to write
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast save completed
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);

				localIntent.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(localIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set status
	 * @param status Status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Store service status in preferences (read by other components)
		SharedPreferences sp = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus() in other components sees the new
				// value once this returns.
				spe.commit();
			}
		}
	}

	/**
	 * Get static-linked playlist, which may be {@code null}
	 * @return static-linked playlist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Return whether the PlaylistManager state is currently expanding
	 * @param cw The context for reading status
	 * @return Whether status is expanding
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether the PlaylistManager state is currently either loading or expanding
	 * @param cw The context for reading status
	 * @return Whether status is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus testStatus = readStatus(cw);
		return testStatus == PlaylistStatus.LOADING || testStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether the PlaylistManager state is currently either saving or expanding
	 * @param cw The context for reading status
	 * @return Whether status is expanding or saving
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus testStatus = readStatus(cw);
		return testStatus == PlaylistStatus.SAVING || testStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get broadcaster for service
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel the loader while saving
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isStarted() || loader.isRunning()) {
				// The state field is written directly. It is the same flag that onStartCommand()
				// sets on CANCEL.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handle load, expand and save requests.
	 * @param intent Intent for PlaylistManager with action to run, plus extra parameters
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Extract parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading finishes because a CANCEL can arrive on the main thread
				// while loadPlaylist() runs.
				if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						// Broadcast playlist completely loaded
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before sending, so receivers calling
							// getSharedPlaylist() get this playlist.
							setSharedPlaylist(playlist);
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						// Broadcast playlist not completely loaded
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Extract parameters
				Playlist playlist = null;
				Playlist original = getSharedPlaylist();
				if (original != null) {
					String oldPlaylistId = original.id;
					// An absent extra yields 0, and getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false. The later
					// savePlaylist() call then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) == false &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						if (original != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Create expander and perform
								expander = new Playlist.PlaylistExpander(original.id, original.title);
								if (expander != null) {
									String[] files = resources.
											getStringArray(filesResId);
									String[] titles = resources.
											getStringArray(titlesResId);
									String[] descriptions = resources.
											getStringArray(descriptionsResId);
									String[] trackTypeStrings = resources.
											getStringArray(trackTypesResId);

									Playlist.PlaylistExpander playlistExpander = expander;
									playlist = playlistExpander.expand(files, titles, descriptions,
											trackTypeStrings).getPlaylist();
								}
							}
						}
					}

					// The expander may be cancelled from the main thread during expand(). That
					// case takes precedence over any result it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}

					if (playlist != null) {
						// Set {@code PlaylistStatus} to expanded
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast playlist completely expanded
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setSharedPlaylist(playlist);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						// Runs after the EXPANDED status and broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						// Set {@code PlaylistStatus} to expanding error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist() validates anything, so onDestroy() will not cancel the
				// loader during this request.
				setStatus(PlaylistStatus.SAVING);

				// Extract parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getSharedPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent so it does not wait behind the request it
			// is meant to cancel.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) expander.cancel();
				// stopSelf() without a start id stops the service even with requests still queued.
				// When the service is destroyed, those queued requests are not run.
				stopSelf();
			}
		}

		// A CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
