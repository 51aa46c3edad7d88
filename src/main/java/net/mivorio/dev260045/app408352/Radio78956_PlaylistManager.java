/*
 * Runs playlist loading, resource-driven expansion and saving on the IntentService worker thread,
 * one queued intent at a time, and reports each outcome through local broadcasts. Every step
 * records a PlaylistStatus both in a field and in SharedPreferences, so the static
 * isExpanding-style queries can read progress from any ContextWrapper. A loaded or expanded
 * playlist goes into a static slot, which later EXPAND and SAVE intents read as their source.
 * Cancel intents are handled in onStartCommand, off the worker queue. They flag the running loader
 * and expander, and the worker checks those flags after each long step.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 */
public class Radio78956_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read in onDestroy and broadcastError; volatile makes each
	 * write visible across threads.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives each service instance and is shared by every intent. Load and expand
	 * write it, expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and may cancel these
	 * while the worker is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; EXPAND reads it before starting and LOAD reads it after loading.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Prefix for the action strings, the broadcast actions and, minus its last dot, PREF_FILE.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app408352" + ".Radio78956.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Extras use a prefix without the ".Radio78956" part.
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app408352" + ".PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * The action prefix minus its trailing dot, giving
	 * "net.mivorio.dev260045.app408352.Radio78956.PlaylistManager".
	 */
	public static final String PREF_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * Key holding PlaylistStatus.name() inside the PREF_FILE preferences.
	 */
	public static final String PREF_STATUS = "STATUS";

	/**
	 * The name passed to super labels the worker thread. The UNKNOWN status is only kept in memory
	 * until the first setStatus call stores one.
	 */
	public Radio78956_PlaylistManager() {
		super("Radio78956_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context from, String filename) {
		Intent intent = new Intent(Radio78956_PlaylistManager.ACTION_LOAD, null, from, Radio78956_PlaylistManager.class);
		intent.putExtra(Radio78956_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(Radio78956_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;

	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}



	/**
	 * Returns null when the playlist is stale, missing, failed or cancelled. If the loader reports
	 * cancelled without throwing, the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// The clock is read before load runs, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();

				this.loader.load(this, filename);

				if (!this.loader.isCancelled()) {
					if (!this.loader.hasFailed()) {
						long age = now - this.loader.timestamp;

						// Example: with maxAge 86,400,000 and a timestamp taken 7,200,000 ms
						// before now, age is 7,200,000 and the file is FRESH. A timestamp later
						// than now gives a negative age, which counts as STALE.
						if (maxAgeMillisecs <= 0 || ((age >= 0) && (age <= maxAgeMillisecs))) {
							playlist = this.loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService gets the playlist before onHandleIntent publishes it or
							// broadcasts.
							AudioService.onPlaylistLoaded(playlist);
						}

						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}

			catch(FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Falls back to UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(Radio78956_PlaylistManager.PREF_FILE, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(Radio78956_PlaylistManager.PREF_STATUS)) {
			String statusName = prefs.getString(Radio78956_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * Sends BROADCAST_ERROR. Receivers find out which failure it was from the STATUS extra, so
	 * callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(Radio78956_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(Radio78956_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Radio78956_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(Radio78956_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcastIntent);
	}



	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE intent will read.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		Radio78956_PlaylistManager.currentPlaylist = newPlaylist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise nothing is written and the
	 * error path runs.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (null != playlist && null != filename && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field lets onStartCommand reach it if a CANCEL
			// arrives during the save.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (null == this.loader) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(Radio78956_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(Radio78956_PlaylistManager.EXTRA_FILENAME, filename);

				this.broadcastManager.sendBroadcast(broadcastIntent);
				saved = true;
			}

			catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// Reached both when the arguments are rejected and when save throws IOException; either
		// way receivers get ERROR_SAVING.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * The status is stored in the field and in preferences, so the worker and the static queries
	 * see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(Radio78956_PlaylistManager.PREF_FILE, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();

			if (prefEditor != null) {
				prefEditor.putString(Radio78956_PlaylistManager.PREF_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before the worker's
				// next step or broadcast.
				prefEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return Radio78956_PlaylistManager.currentPlaylist;
	}

	/**
	 * These queries read only the stored value, so they work without a reference to the running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == Radio78956_PlaylistManager.getStoredStatus(cw);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus storedStatus =  Radio78956_PlaylistManager.getStoredStatus(cw);
		return (PlaylistStatus.LOADING == storedStatus) || (PlaylistStatus.EXPANDING == storedStatus);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus storedStatus =  Radio78956_PlaylistManager.getStoredStatus(cw);
		return (PlaylistStatus.SAVING == storedStatus) || (PlaylistStatus.EXPANDING == storedStatus);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left alone while SAVING, so an in-progress save is not cut short. A running or
	 * pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((PlaylistStatus.SAVING != this.status) &&
			(null != this.loader) &&
			((this.loader.isRunning()) || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((null != this.expander) &&
			((this.expander.isRunning()) || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread and dispatches on the intent action. Each branch ends by
	 * setting a final status and sending a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age defaults to 24 hours, or 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24 * 60 * 60 * 1000);

				// An empty or missing filename fails right away, before any loader is made.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked after the load returns, because loadPlaylist leaves the
				// status unchanged when the loader stops quietly.
				if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && (this.expander.isCancelled())))  {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (null != playlist) {
					if (null != playlist) {      // redundant, but...
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(Radio78956_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static slot is filled before the broadcast goes out, so a receiver
						// calling getCurrentPlaylist sees the new playlist.
						Radio78956_PlaylistManager.currentPlaylist = playlist;

						broadcastIntent.putExtra(Radio78956_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Radio78956_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

				else {      // if (null == playlist)
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(Radio78956_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(Radio78956_PlaylistManager.EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(Radio78956_PlaylistManager.EXTRA_FILENAME, filename);

					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				// Expansion starts from whatever playlist currently sits in the static slot, and
				// fails with ERROR_EXPANDING if there is none.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = Radio78956_PlaylistManager.currentPlaylist;

				String playlistId = null;
				if (null != sourcePlaylist) {
					playlistId = sourcePlaylist.id;
				}

				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// An absent extra arrives as resource id 0.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is not the empty string, so here only the extra decides.
				// savePlaylist then rejects the null name and reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename) != true)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				Playlist playlist = null;

				// A cancel that arrived before this point stops expansion before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}

				else {
					Resources resources = getResources();

					if (null != resources) {
						this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (null != this.expander) {
							files = resources.getStringArray(filesResourceId);
							titles = resources.getStringArray(titlesResourceId);
							descriptions = resources.getStringArray(descriptionsResourceId);
							trackTypes = resources.getStringArray(trackTypesResourceId);
							Playlist.PlaylistExpander playlistExpander = this.expander;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
								.toPlaylist();
						}
					}
				}

				// The expander can be cancelled from the main thread while expand runs; that is
				// caught here before any result is published.
				if ((null != expander) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (null != playlist) {      // repeat
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(Radio78956_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						Radio78956_PlaylistManager.currentPlaylist = playlist;

						broadcastIntent.putExtra(Radio78956_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

						this.broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs only after EXPANDED has been broadcast, so receivers see the
					// expansion even if the save then fails.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}

				else {      // if (null == playlist)
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// The playlist saved is the one in the static slot, whether it was set by an
				// earlier load, an expansion or setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio78956_PlaylistManager.currentPlaylist;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}


			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so a CANCEL acts at once instead of
	 * waiting behind the intent being processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((null != intent) && (ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;

			if (null != this.loader) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (null != this.expander) {
				this.expander.cancel();
			}

			// Asks the service to stop, which leads to onDestroy once the queue is done.
			stopSelf();
		}

		// The super call still queues the intent, CANCEL included, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
