/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * status field and in private shared preferences, so static helpers such as isLoadingOrExpanding
 * can read progress from any component without binding to the service. The static currentPlaylist
 * links the actions: a successful load or expansion stores its playlist there, and later expand
 * and save requests work on whatever it then holds. Cancel requests are handled on the main thread
 * in onStartCommand by flagging the running loader or expander, and onHandleIntent checks those
 * flags once the blocking work returns.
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

public class Radio78994_PlaylistManager extends IntentService {

	private static final String BROADCAST_ERROR_ACTION = "net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_EXPANDED_ACTION = "net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_LOADED_ACTION = "net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED_ACTION = "net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED_ACTION = "net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_DESCRIPTIONS_RESID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RESID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RESID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PREFS_ID = "net.mivorio.dev260045.app408352.Radio78994.PlaylistManager";

	static final String ACTION_CANCEL = "net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.action.SAVE";

	/**
	 * Written by onHandleIntent on the worker thread and read by onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are set on the worker thread and flagged from the main thread by onStartCommand and
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/** the current playlist, so that we can expand or save it */
	private static Playlist currentPlaylist;


	/* ----------------------------- Static methods ----------------------------- */

	static Intent createLoadIntent(Context c, String filename) {
		// Targets this service explicitly. A max age of 0 makes loadPlaylist accept the saved file
		// however old it is, while an intent without this extra falls back to one day.
		Intent i = new Intent(ACTION_LOAD, null, c, Radio78994_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MS, 0L);

		return i;
	}

	public static String getActionPrefix() {
		// Shared prefix of the action and broadcast strings above, for callers that filter on it.
		return "net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.";
	}

	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		// Reads the value that setStatus commits under the key STATUS; until one is stored the
		// result stays UNKNOWN.
		if(null != prefs && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static void setCurrentPlaylist(Playlist p) {
		// Lets other components install the playlist that a later ACTION_EXPAND or ACTION_SAVE
		// will act on; being static, it outlives each service instance.
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last setStatus call even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static String getPrefix() { return getActionPrefix(); }
	static PlaylistStatus getStatus(ContextWrapper context) { return loadStatus(context); }

	public Radio78994_PlaylistManager() {
		super("Radio78994_PlaylistManager");
	}



	/* ----------------------------- lifecycle methods ----------------------------- */

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A loader started by savePlaylist is left to finish so the file write is not cut off; an
		// expander is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING) {
			// interrupt a loader if we can, but never one which is saving the playlist
			if(loader != null) {
				if(loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(expander != null) {
			if(expander.isRunning() || expander.isPending())
				expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent runs queued
			// intents one by one and would reach this one only after the current work ends.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// The intent is still queued, but once it reaches onHandleIntent no branch matches CANCEL,
		// so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;

		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means one day; createLoadIntent passes 0, which turns the age check
			// off.
			long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeMs);

			// Any of the three cancellation signals wins over the load result, so a playlist
			// loaded just before a cancel is not broadcast as loaded. A cancelled loader leaves
			// the status LOADING, which is replaced here.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if(p != null)
					broadcastPlaylistLoaded(p, filename);
				else {
					// Status here is STALE, NOT_FOUND or ERROR_LOADING. A loader failure also
					// gives ERROR_LOADING.
					final String playlistStatus = status.name();
					Intent bi = new Intent();
					bi.setAction(BROADCAST_NOT_LOADED_ACTION);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers tell the failure cases apart by this status name.
					bi.putExtra(EXTRA_STATUS, playlistStatus);
					bi.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bi);
				}
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final String playlistId, filename;

			// get the current playlist
			final Playlist p1 = currentPlaylist;
			if(p1 != null) {
				playlistId = p1.id;

				// unpack the passed in resource IDs
				final int titles_resid = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
				final int descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
				final int tracktypes_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
				final int files_resid = intent.getIntExtra(EXTRA_FILES_RESID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both EXTRA_SAVE and a filename other than empty; a null filename
				// passes this test, and savePlaylist then ends in ERROR_SAVING.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false));

				Playlist p2 = null;

				// A cancel that arrived before the expansion began stops here, before any
				// resources are read.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p1.id);
					return;
				} else {
					if(p1 != null) {
						Resources res = getResources();
						if(res != null) {
							// set up the expander with the current playlist's id and name
							expander = new Playlist.PlaylistExpander(p1.id, p1.name);
							if(expander != null) {
								// The four arrays go to addTracks in the order files, titles,
								// descriptions, track types.
								String[] filelist = res.getStringArray(files_resid);
								String[] titles = res.getStringArray(titles_resid);
								String[] descriptions = res.getStringArray(descriptions_resid);
								String[] tracktypes = res.getStringArray(tracktypes_resid);
								p2 = expander.addTracks(filelist, titles, descriptions, tracktypes).build();
							}
						}
					}
				}

				// Cancellation during addTracks or build takes priority over any p2 that was
				// produced.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if(p2 != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// notify the audio service
						AudioService.onPlaylistExpanded(p2);

						if(p2 != null)
							broadcastPlaylistExpanded(p2);

						// Saving runs on this same worker thread, so the status moves from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING before the next queued
						// intent is handled.
						if(save) {
							savePlaylist(p2, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds at this moment; a null playlist or a null or
			// empty filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
	}



	/* ----------------------------- private methods ----------------------------- */

	private void broadcastError(String filename, String playlistId) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR_ACTION);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell which step failed; filename and
		// playlist id are added only when known.
		bi.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			bi.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bi);
	}


	private void broadcastPlaylistExpanded(Playlist p) {
		String id = p.id;
		Intent bi = new Intent();
		bi.setAction(BROADCAST_EXPANDED_ACTION);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver calling getCurrentPlaylist sees the expanded playlist.
		currentPlaylist = p;
		bi.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(bi);
	}


	private void broadcastPlaylistLoaded(Playlist p, String filename) {
		String id = p.id;
		Intent bi = new Intent();
		bi.setAction(BROADCAST_LOADED_ACTION);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver calling getCurrentPlaylist sees the loaded playlist.
		currentPlaylist = p;
		bi.putExtra(EXTRA_FILENAME, filename);
		bi.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(bi);
	}


	/**
	 * Returns null when the file is missing, stale or unreadable, or when the loader is cancelled
	 * or fails. A failure sets ERROR_LOADING; a cancellation leaves the status LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load, so the age compares the saved timestamp with the moment
				// loading started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = now - loader.timestamp;
					// With the one-day default of 86,400,000 ms, a file saved two hours earlier
					// has age 7,200,000 and is used, while one saved 25 hours earlier is STALE. A
					// timestamp later than now gives a negative age, which is STALE unless
					// maxAgeMs is 0 or less.
					if(maxAgeMs <= 0L || (age >= 0L && age <= maxAgeMs)) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// fresh ones we can use straight away
						AudioService.onPlaylistLoaded(result);
					} else {
						// the saved playlist is older than allowed
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
				catch(IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return result;
	}


	private void savePlaylist(final Playlist p, final String filename) {
		// Each failed precondition falls through to ERROR_SAVING below, as does an IOException
		// from save.
		if(p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// create our SAVING loader
			loader = new Playlist.PlaylistLoader(p);
			if(loader == null)
				return;
			try {
				// save it
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bi = new Intent();
				bi.setAction(BROADCAST_SAVED_ACTION);
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bi);
				// Returning here skips the error status and broadcast below.
				return;
			} catch(IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/** Saves our status in memory and in the shared preferences
	 * 
	 * @param status new status to set */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if(null != prefs) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if(null != prefsEdit) {
				prefsEdit.putString("STATUS", status.name());
				// commit writes to disk before returning, so the status is persisted even if the
				// process ends soon after.
				prefsEdit.commit();
			}
		}
	}

}
