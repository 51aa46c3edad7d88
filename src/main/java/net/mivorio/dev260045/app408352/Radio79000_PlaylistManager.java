/*
 * An IntentService that loads playlists from files, expands them from string array resources,
 * saves them, and cancels running work, handling one request at a time on a worker thread. The
 * current playlist lives in a static field that outlives each service instance: load and expand
 * replace it, and expand and save read it, so an expand request needs a prior load or
 * setLoadedPlaylist. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, where other components read it through getStatus and the is helpers. Results go out
 * as local broadcasts, and cancel requests are caught in onStartCommand on the main thread so they
 * reach work already running.
 */
package net.mivorio.dev260045.app408352;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 A service to load, expand and save playlists.

 Running operations can be cancelled by starting this service with the cancel action.
 */
public class Radio79000_PlaylistManager extends IntentService {
	/**
	 * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
	 * read it on the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader; // loads or saves playlist
	private volatile Playlist.PlaylistExpander playlistExpander; // creates playlist from arrays of resources
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true by the cancel action. The load path checks it after loading and the expand path
	 * checks it before building.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist survives after the service stops itself once its queue is empty.
	 */
	private static Playlist loadedPlaylist;
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
	 * falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio79000_PlaylistManager.ACTION_LOAD, null, context, Radio79000_PlaylistManager.class);
		intent.putExtra(Radio79000_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio79000_PlaylistManager.EXTRA_MAX_AGE, 0L); // unlimited allowable age
		return intent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.";
	}
	static String getPrefix() { return getActionPrefix(); }

	/**
	 Constructor required for an intent service.
	 */
	public Radio79000_PlaylistManager() {
		super("Radio79000_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			boolean saveAfterExpanding = false;
			String filename = null;
			final String action = intent.getAction();
			// A null or empty filename skips loading and reports ERROR_LOADING through the error
			// broadcast.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) // if loader was cancelled
						|| (playlistExpander != null && playlistExpander.isCancelled())) { // or expander was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) { // success
						if (playlist != null) {
							final Intent intentNotify = new Intent();
							intentNotify.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;
							intentNotify.putExtra(EXTRA_FILENAME, filename);
							intentNotify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentNotify);
						}
					} else {
						// Reached when loadPlaylist returned null without cancellation. The status
						// it set (NOT_FOUND, STALE or ERROR_LOADING) goes out in EXTRA_STATUS.
						final Intent intentNotify = new Intent();
						intentNotify.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
						intentNotify.putExtra(EXTRA_STATUS, status.name());
						intentNotify.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentNotify);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on whatever the last load, expand or setLoadedPlaylist left here. With
				// none, it ends in ERROR_EXPANDING with a null playlist id.
				Playlist intermediatePlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (intermediatePlaylist != null) {
					playlistId = intermediatePlaylist.id;
					// A missing resource extra reads as 0, which is not a valid resource id, so
					// getStringArray below throws Resources.NotFoundException.
					int fileResourceArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResourceArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// If the flag is true and the filename is null, this still yields true, and
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrives before building returns at once, so neither the
					// success nor the error branch below runs.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, intermediatePlaylist.id);
						expandedPlaylist = null;
						return;
					} else if (intermediatePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Keeps the id and title. The remaining metadata is not copied
							// from the unexpanded playlist.
							playlistExpander = new Playlist.PlaylistExpander(intermediatePlaylist.id, intermediatePlaylist.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(fileResourceArrayId);
								final String[] titles = res.getStringArray(titleResourceArrayId);
								final String[] descriptions = res.getStringArray(descriptionsResourceArrayId);
								final String[] trackTypes = res.getStringArray(trackTypesResourceArrayId);
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel during building reports CANCELLED_EXPANDING even when build returned a
				// playlist.
				if (intermediatePlaylist != null && playlistExpander != null && playlistExpander.isCancelled()) { // if expander was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) { // success
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent intentNotify = new Intent();
						intentNotify.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the unexpanded playlist, so a later save action writes the
						// expanded one.
						loadedPlaylist = expandedPlaylist;
						intentNotify.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentNotify);
					}

					// Runs after the EXPANDED broadcast. Its status then overwrites EXPANDED with
					// SAVING, followed by SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current static playlist. If there is no playlist or no filename,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as an intent arrives, even while onHandleIntent is
		// busy. Handling cancel here reaches the running loader or expander instead of waiting in
		// the queue. The cancel intent still goes to super and is queued, and onHandleIntent
		// ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// Sets the loader state directly; the load path sees it through isCancelled
					// once load returns.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// onDestroy then also cancels any loader or expander still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 Called when this service is created. Gets a broadcast manager to use to notify clients of playlist load success or error.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so they are delivered only inside this app's
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 Called when this service is destroyed. Cancels any running or pending load or expansion.
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so a save in progress can finish.
		// The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) { // don't interrupt save operation
			if (playlistLoader.isRunning() || playlistLoader.isPending()) { // if already running or pending
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) { // if already running or pending
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 Loads a playlist and records the resulting status.

	 @param filename The file from which to load the playlist.
	 @param maxAgeInMillis The maximum age of the loaded data; zero or less allows any age.
	 @return The loaded playlist, or <b>null</b> if it could not be loaded, was cancelled or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured against the moment the
				// request started.
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, filename); // this might throw IOException

				// A cancelled loader returns null without changing the status, which stays LOADING
				// until the caller's cancellation branch sets CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					playlist = null;
					if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: maxAge 86,400,000 (one day) and a timestamp two days before now
					// give a diff of 172,800,000, which is over the limit, so the result is STALE
					// and null. A timestamp in the future gives a negative diff and is also STALE.
					final long diff = now - playlistLoader.timestamp; // age of data
					if (maxAgeInMillis > 0L && (diff < 0 || diff > maxAgeInMillis)) { // if overly old
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told only about a fresh load; stale, failed or cancelled
						// loads do not reach it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				playlist = null;
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				playlist = null;
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist expandedPlaylist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and the
		// error broadcast.
		if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. The SAVING status set just above keeps onDestroy from
			// cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(expandedPlaylist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent intentNotify = new Intent();
				intentNotify.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
				intentNotify.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentNotify);

				return; // success!
			} catch (IOException ioe) {
				// A failed save falls through to ERROR_SAVING below.
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds this instance's broadcasts. The preference lets other components read
	 * progress through getStatus, and commit writes synchronously, so a read right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus; // set so can be retrieved
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE); // private so not available outside of this app
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored. The stored name must match a PlaylistStatus
	 * constant for valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_KEY_STATUS)) {
			String statusName = preferences.getString(Radio79000_PlaylistManager.PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/**
	 Checks the stored status of the playlist manager.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Carries the current status name and only the identifiers that are not null: load and save
	 * errors pass the filename, expand errors pass the playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intentNotify = new Intent();
		intentNotify.setAction(ACTION_BROADCAST_ERROR);
		intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
		intentNotify.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentNotify.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentNotify.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentNotify);
	}

	/**
	 * The preference file that setStatus writes and getStatus reads.
	 */
	private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app408352.Radio79000.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = "net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_LOAD = "net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.action.CANCEL";

	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
