/*
 * Runs playlist load, save and resource-expansion requests one at a time on a background worker
 * thread, and reports each outcome as a local broadcast. Callers send intents. onStartCommand sees
 * every intent first, on the main thread, so a cancel request can flag the running loader or
 * expander before the cancel intent joins the queue. onHandleIntent then dispatches on the action.
 * Progress is kept as a PlaylistStatus both in memory and in SharedPreferences, so the static
 * status queries can read it without a service instance. The static currentPlaylist links the
 * steps: a load or expand sets it, and expand and save read it.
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
public class Radio78959_PlaylistManager extends IntentService {
	/**
	 * Action names all begin with getActionPrefix(); the extra keys below use a different prefix.
	 */
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_NAME = "net.mivorio.dev260045.app408352.Radio78959.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Obtained in onCreate, so broadcasts can only be sent after the service has been created.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers; it is replaced only by a successful load or expansion, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
	 * these while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and not cleared afterwards, so any later load or expand handled
	 * by this same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an intent that asks this service to load the given playlist
	 * file, accepting it regardless of its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// A max age of 0 switches off the staleness check in loadPlaylist, so the file is accepted
		// whatever its timestamp.
		Intent result = new Intent(ACTION_LOAD, null, context,
				Radio78959_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return result;
	}

	public static String getActionPrefix() {
		// Action and broadcast names start with this string, so a receiver can match them by
		// prefix.
		return "net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.";
	}

	/**
	 * Loads a playlist from internal storage. If the playlist found was older
	 * than the given maximum age then load is abandoned and status is updated
	 * accordingly.
	 * 
	 * @param fileName
	 *            name of file to read in
	 * @param maxAgeInMillis
	 *            return null and status= {@code STALE} if the playlist was
	 *            loaded successfully but is older than
	 *            {@code System.currentTimeMillis() - maxAgeInMillis}; values
	 *            of zero or less disable the check.
	 * @return loaded playlist, null if we could not load (status will be set
	 *         accordingly).
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeInMillis) {
		Playlist result = null;

		// Load up the new playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not make the playlist look
				// older than it is.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the loader was cancelled without an error, no status is set here and null is
				// returned; onHandleIntent then sees loader.isCancelled() and reports
				// CANCELLED_LOADING.
				if (!(loader.isCancelled() || loader.hasError())) {
					long age = now - loader.timestamp;
					// A negative age means the timestamp lies in the future, and that also counts
					// as stale. Example: maxAge 86400000 and timestamp 90000000 ms before now
					// gives an age of 90000000, which is more than 86400000, so the status becomes
					// STALE and null is returned.
					if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told only on the FRESH path. Stale, missing and
						// failed loads never reach it.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		return result;
	}

	/**
	 * Get whether or not a resource extraction is running.
	 * 
	 * @return true if the stored status is {@code EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if actively loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if actively saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the status persisted by setStatus, and returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
			// a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failure kinds apart through the status name, so setStatus must be called
		// before each broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		Intent i;
		// A null playlist, a null name or an empty name skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with a loader wrapping the playlist, so cancel and
            // onDestroy act on this save. Because the status is SAVING, onDestroy leaves this
            // loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(i);
                // Returning here keeps a successful save from reaching the error handling below.
                // An IOException falls through to it.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made right after the broadcast
				// already sees the new value.
				ed.commit();
			}
		}
	}

	public Radio78959_PlaylistManager() {
		super("Radio78959_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Shutdown the loader
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// Skipped while SAVING, so a write in progress is not cut off. Otherwise the loader's
			// state is set directly to CANCELLED.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			int expansionId;
			int titlesId;
			int descriptionsId;
			int trackTypesId;
			String playlistId;
			long maxAgeInMillis;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit defaults to 86400000 ms, which is 24 hours.
				// createLoadIntent always supplies 0 instead.
				maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Intent i;
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist was returned. Note that the expander check includes one left over
					// from an earlier expansion.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
                        i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
					} else {
						if (playlist != null) {
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlistId = null;
				// Expand the resources into real files
				Playlist newPlaylist = null;
				// Expansion needs an existing playlist for its id and name; without one the
				// request fails at once with ERROR_EXPANDING.
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					Resources resources = getResources();
					boolean saveAfterExpansion = false;
					// The four array resource IDs default to 0. Resources.getStringArray throws
					// NotFoundException for an invalid ID, so callers must supply real array IDs.
					expansionId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename does not equal "", so the save flag is still read.
					// savePlaylist then rejects the null name and reports ERROR_SAVING after a
					// successful expansion.
					if (!"".equals(filename))
						saveAfterExpansion = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null && resources != null) {
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(expansionId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);

							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}

					// A cancel that arrives during expand() wins even if a playlist was built, and
					// currentPlaylist is then left unchanged.
					if (expander == null || expander.isCancelled() == false) {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID,
										newPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							if (saveAfterExpansion)
								savePlaylist(newPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current at the time this intent is handled; a null current
				// playlist ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued. This lets a cancel reach a job
		// already running on the worker thread instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Shutdown the loader
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf then triggers onDestroy, which again cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		// Every intent, a cancel included, is still passed on to the superclass queue, where
		// onHandleIntent ignores ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
