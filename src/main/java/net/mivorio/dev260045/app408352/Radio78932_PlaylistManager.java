/*
 * Loads, expands and saves a playlist on the IntentService worker thread, records the status of
 * each step in private shared preferences, and reports results through local broadcasts. Callers
 * send action intents, and createLoadIntent builds a load request; onHandleIntent dispatches on
 * the action. Loading and saving go through a Playlist.PlaylistLoader, and expansion through a
 * Playlist.PlaylistExpander. The resulting playlist sits in a static field that expand and save
 * read, so a successful load must come before either of them. Cancel requests arrive on the main
 * thread in onStartCommand and reach the worker through volatile fields, while the static status
 * queries read only the preferences.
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

public class Radio78932_PlaylistManager extends IntentService {
	/**
	 * Action, broadcast and preference names carry both the package and the build name, so the
	 * service and its listeners must share these constants rather than rebuild the strings.
	 */
	static final String
		PACKAGE = "net.mivorio.dev260045.app408352",
		BUILD_NAME = "Radio78932",
		SCHEME = PACKAGE + '.' + BUILD_NAME + ".PlaylistManager.",
		PREFIX_INT_ACTION = SCHEME + "action.",
		PREFIX_INT_BROADCAST = SCHEME + "broadcast.",
		ACTION_LOAD = PREFIX_INT_ACTION + "LOAD",
		ACTION_EXPAND = PREFIX_INT_ACTION + "EXPAND",
		ACTION_SAVE = PREFIX_INT_ACTION + "SAVE",
		ACTION_CANCEL = PREFIX_INT_ACTION + "CANCEL",
		BROADCAST_PLAYLIST_LOADED = PREFIX_INT_BROADCAST + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_INT_BROADCAST + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = PREFIX_INT_BROADCAST + "PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = PREFIX_INT_BROADCAST + "PLAYLIST_SAVED",
		BROADCAST_ERROR = PREFIX_INT_BROADCAST + "ERROR",
		// Extras are keyed without the build name.
		EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.",
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		SHARED_PREFERENCES = PACKAGE + '.' + BUILD_NAME + ".PlaylistManager",
		PREF_STATUS = "STATUS";

	/**
	 * 86,400,000 ms is 24 hours, the age limit a load request gets when it carries no max-age
	 * extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so a loaded playlist outlives the service instance that loaded it; onHandleIntent
	 * writes it only after a successful, uncancelled load or expansion.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and never cleared in this class, so on this instance every later load
	 * or expand reports cancellation.
	 */
	private volatile boolean cancelled;

	public Radio78932_PlaylistManager() {
		super(BUILD_NAME + "_PlaylistManager");
	}

	/**
	 * A max age of 0 takes the maxAgeMillisecs <= 0 branch in loadPlaylist, so the file loads
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String gpxFile) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio78932_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, gpxFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return SCHEME;
	}
	/**
	 * Alias that delegates to getActionPrefix.
	 */
	static String getPrefix() { return getActionPrefix(); }

	/**
	 * Loads the playlist from the given file.
	 *
	 * @return the loaded playlist, or null if none was loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// If the loader is cancelled, null is returned and the status set by the caller is left as
		// it is.
		Playlist result = null;
		// A new loader is made on each call and stored in the field so that a cancel or onDestroy
		// can reach it.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Example with the default limit: now = 100,000,000 and timestamp = 20,000,000
				// give an age of 80,000,000, which is within 86,400,000, so the file loads. A
				// timestamp of 10,000,000 gives 90,000,000 and STALE. A timestamp in the future
				// gives a negative age, which is also STALE unless the limit is 0 or less.
				final long now = System.currentTimeMillis();
				this.playlistLoader.open(this, filename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					final long fileAgeMillisecs = now - this.playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
						result = this.playlistLoader.load(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} else {
						this.setStatus(PlaylistStatus.STALE);
						result = null;
					}
				} else if (this.playlistLoader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (final FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * The broadcast carries the status current at the time of the call; a null filename or id is
	 * simply left out of the extras.
	 */
	private void broadcastError(String gpxFile,String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (gpxFile != null) {
			intent.putExtra(EXTRA_FILENAME, gpxFile);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in any component sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	 * constant name; a missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) { return readStatus(contextWrapper); }

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. Otherwise the loader wraps the given playlist to write
	 * it out.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(intent);
				} catch (final IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename,null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels running work, except saving, when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state field directly, while the expander has its
		// own cancel method; both are touched only if still running or pending.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Processes the Intent. If the Intent is ACTION_CANCEL then Context.stopSelf.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel stops the work in
		// progress instead of waiting behind it. The cancel intent is still passed on to super,
		// and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Processes the incoming Intent on the worker thread, once for each start request.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					final Playlist newPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked in three places: the service flag, the loader, and
					// any expander left from an earlier request.
					if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled())
						&& (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on this success path; failures
								// leave the previous playlist in place.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								this.broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// EXTRA_STATUS carries whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename,null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename,null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// The shared field is read once, so the rest of this branch works on one
				// consistent base playlist.
				final Playlist basePlaylist = currentPlaylist;
				String gpxFile = null;
				String playlistId = null;
				if (basePlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					playlistId = basePlaylist.id;
					// A missing resource-id extra yields 0.
					final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int wptTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int wptDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int wptTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					gpxFile = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off; a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(gpxFile)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes the base playlist's id and title, so the expanded
							// playlist is broadcast with the id that build gives it.
							this.playlistExpander =  new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								final String[] fileNames = resources.getStringArray(fileNamesResId);
								final String[] wptTitles = resources.getStringArray(wptTitlesResId);
								final String[] wptDescriptions = resources.getStringArray(wptDescriptionsResId);
								final String[] wptTrackTypes = resources.getStringArray(wptTrackTypesResId);
								newPlaylist = playlistExpander.addTracks(fileNames,wptTitles,wptDescriptions,wptTrackTypes).build();
							}
						}
					}
					// The expander may have been cancelled from the main thread while addTracks or
					// build was running.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,playlistId);
					} else {
						if (newPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, before currentPlaylist is
							// replaced by it.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								this.broadcaster.sendBroadcast(broadcastIntent);
							}
							// Saving comes after publishing, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING, and the saved file holds
							// the expanded tracks.
							if (saveAfterExpanding) {
								this.savePlaylist(newPlaylist, gpxFile);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null,playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				String gpxFile = null;
				// Saves whatever playlist is current; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				Playlist newPlaylist = currentPlaylist;
				gpxFile = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(newPlaylist, gpxFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Alias that delegates to getCurrentPlaylist.
	 */
	static Playlist getPlaylist() { return getCurrentPlaylist(); }

	/**
	 * Replaces the shared playlist directly, without any status change, broadcast or AudioService
	 * notification.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio78932_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	/**
	 * Alias that delegates to setCurrentPlaylist.
	 */
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
