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
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach work already running. Every
 * status change is stored in shared preferences so getStatus can read it from outside the service.
 */
public class Radio78933_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "net.mivorio.dev260045.app408352.Radio78933";
	private static final String PREFS_NAME = "net.mivorio.dev260045.app408352.Radio78933.PlaylistManager";
	private static final String KEY_PREFIX = "net.mivorio.dev260045.app408352.Radio78933.PlaylistManager.";

    /**
     * Loads the saved playlist named by the FILENAME extra. The optional MAX_AGE_MILLISECS extra
     * gives the age after which the saved playlist is stale; without it one day is used.
     * Broadcasts PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";

	/**
	 * Expands the loaded playlist with the string arrays given by FILES_RES_ID, TITLES_RES_ID,
	 * DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID, and saves it to FILENAME when
	 * SAVE_AFTER_EXPANDING is set.
	 * Broadcasts PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";

	/**
	 * Saves the loaded playlist to the file named by the FILENAME extra.
	 * Broadcasts PLAYLIST_SAVED or ERROR.
	 */
	private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";

	/**
	 * Cancels any loading or expanding and stops this service.
	 */
	private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

	/**
	 * Extra identifier for the name of the saved playlist file.
	 */
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";

	/**
	 * Extra identifier for the maximum age in milliseconds of a saved playlist before it is
	 * considered stale. Zero or less means it never becomes stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra identifier for the resource ID of a string array of playlist files.
	 */
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra identifier for the resource ID of a string array of track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra identifier for the resource ID of a string array of track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra identifier for the resource ID of a string array of track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra identifier for the flag telling whether the expanded playlist is saved to FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra identifier for the status name.
	 */
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";

	/**
	 * Extra identifier for the ID of a playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast action sent when a playlist is loaded, with FILENAME and PLAYLIST_ID extras.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action sent when no playlist was loaded, for example because it is stale, with
	 * STATUS and FILENAME extras.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action sent when a playlist is saved, with a FILENAME extra.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action sent when the playlist is expanded, with a PLAYLIST_ID extra.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action sent on errors and cancellation, with a STATUS extra and the FILENAME or
	 * PLAYLIST_ID extra when known.
	 */
	private static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";

	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the loaded playlist outlives this service instance, which stops once its queue is
	 * empty. EXPAND and SAVE work on whatever was last loaded or set here.
	 */
	private static Playlist loadedPlaylist;

	public Radio78933_PlaylistManager() {
        super("Radio78933_PlaylistManager");
    }

	/**
	 * Creates an intent that loads the given saved playlist without a maximum age.
	 * @param context Context object for the running application.
	 * @param filename Name of the saved playlist.
	 * @return the Intent for this IntentService.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio78933_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the stale check; without this extra onHandleIntent would use its one-day
		// default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	static Intent buildLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }

	public static String getPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Loads a saved playlist.
	 *
	 * @param filename Name of the saved playlist.
     * @param maxAgeMillisecs maximum age in milliseconds the data can be before it is considered
     * stale, or zero or less for no limit.
	 * @return the Playlist or null if it could not be loaded or is stale.
     */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
            try {
                // The time is taken before loading, so after subtracting savedTime this holds the
                // playlist's age. For example, now = 100000 and savedTime = 40000 gives an age of
                // 60000 ms.
                long lastModified = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status as the caller set it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    lastModified -= loader.timestamp;
                    // Check if the saved playlist is stale
                    if (maxAgeMillisecs > 0) {
                        // A negative age means savedTime is later than now; with a limit set, that
                        // counts as stale too.
                        if ((lastModified < 0) || (lastModified > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the LOADED broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);

                } else if (loader.hasFailed()) {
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
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
                String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
		}
		return status;
	}

	/**
	 * The STATUS extra carries the current status, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add the status to the broadcast Intent
		localIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcasts the Intent to receivers in this application.
		broadcastManager.sendBroadcast(localIntent);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	static void setPlaylist(Playlist playlist) { setLoadedPlaylist(playlist); }

	/**
	 * A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later CANCEL or onDestroy sees the saving
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					localIntent.putExtra(EXTRA_FILENAME, filename);
					// Broadcasts the Intent to receivers in this application.
					broadcastManager.sendBroadcast(localIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// Commit the edits!
				editor.commit();
			}
		}
	}

	/**
	 * Returns the last loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static Playlist getPlaylist() { return getLoadedPlaylist(); }

	/**
	 * Is this service expanding a loaded audio playlist?
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is this service saving or expanding a loaded audio playlist?
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading or pending loads are cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isLoading() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isExpanding() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day is 1000*60*60*24 = 86,400,000 ms, which fits in an int
				// before widening.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A CANCEL may have arrived through onStartCommand while the file was loading,
					// so this is checked before any result is broadcast.
					if (cancelled || ((loader != null) && (loader.isCancelled())) ||
							((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call getLoadedPlaylist
							// get this playlist.
							loadedPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Broadcasts the Intent to receivers in this application.
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						// No playlist was loaded
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// If there is no playlist then add the status to the broadcast Intent
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						// Broadcasts the Intent to receivers in this application.
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					// The filename to load was invalid
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so a concurrent setLoadedPlaylist cannot change
				// the playlist partway through.
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = playlist.id;
				// Missing resource ID extras read as 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still gives true here; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before expanding started skips the work and reports
				// CANCELLED_EXPANDING.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander may have been cancelled from onStartCommand while addTracks ran.
				if (!(expander == null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers read the expanded playlist.
						loadedPlaylist = expandedPlaylist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						// Broadcasts the Intent to receivers in this application.
						broadcastManager.sendBroadcast(localIntent);
					}
					// Saving comes after the EXPANDED broadcast, so receivers get EXPANDED first
					// and then SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else {
				// CANCEL still reaches this method through super.onStartCommand; by then there is
				// nothing left to do.
				if (ACTION_CANCEL.equals(action)) {
					// Cancelling is handled in onStartCommand
				}
			}
		}
	}

	// Called by the system every time a client starts the service by calling startService
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can stop a load or expansion
		// in progress. The cancelled flag stays set for the rest of this service instance.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The intent is still queued to onHandleIntent, including CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
