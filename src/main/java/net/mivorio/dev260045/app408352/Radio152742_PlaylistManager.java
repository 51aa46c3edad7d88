/*
 * Runs playlist jobs as an IntentService. LOAD, EXPAND and SAVE intents are handled one at a time
 * on its worker thread, while CANCEL is caught in onStartCommand on the main thread. Each step
 * records its PlaylistStatus both in the volatile status field and in SharedPreferences, so the
 * static query methods can read progress from other components without a reference to the service.
 * Results go out as local broadcasts that carry filename, playlist id or status extras. EXPAND and
 * SAVE work on the static currentPlaylist, and a successful LOAD or EXPAND replaces it.
 */
package net.mivorio.dev260045.app408352;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio152742_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance. Loaded or expanded playlists replace it,
	 * and setCurrentPlaylist lets other code set it directly.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 * broadcastError and the not-loaded broadcast send its name, so it must be set before they
	 * run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader the worker
	 * thread is using and can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared. Once it is set, every later LOAD or EXPAND on
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio152742_PlaylistManager() {
		super("Radio152742_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent for this service. A max age of 0 turns off the staleness check in
	 * loadPlaylist, so a stored copy of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.action.LOAD", null, context, Radio152742_PlaylistManager.class);
		result.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	
	}
	
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.";
	}

	/**
	 * Returns null when the loader is cancelled or failed, when the result is stale, or on an I/O
	 * error. A cancel sets no status here, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent in load does not count toward
				// the data's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age
				// exceeds the limit and the status becomes STALE. A timestamp after now gives a
				// negative age, which is also STALE.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		if (errorStatus != null) {
			setStatus(errorStatus);
		}
		return result;
	}
	
	/**
	 * Reads the status last saved by setStatus, so it reflects the service even from another
	 * component. With nothing stored it gives UNKNOWN, and valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}	
		return result;
	}

	/**
	 * Reports a failure using the current status field, so callers call setStatus first. A null
	 * filename or id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The playlist is wrapped in a loader kept in the loader field, so cancel and onDestroy can
	 * reach it. A null playlist, a null or empty filename, or an IOException all end as
	 * ERROR_SAVING with an error broadcast. Success gives SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (success) {
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the new status is stored before the next step, and
		// readStatus in another component sees it.
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not marked cancelled, so a save in progress can run
		// to its end. An active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
			// Without this extra the max age is 86400000 ms, which is 24 hours. createLoadIntent
			// always supplies 0.
			long maxAge = intent.getLongExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// A missing or empty filename fails at once with ERROR_LOADING and an error broadcast,
			// before any loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading, so a playlist that finished loading just
			// before a CANCEL is discarded and reported as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only when a load succeeds and was not cancelled.
						currentPlaylist = playlist;
						broadcast.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if ("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Takes a snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot
			// swap it during expansion.
			final Playlist pl = currentPlaylist;
			if (pl != null) {
				final String id = pl.playlistId;
				// Each resource id defaults to 0 when its extra is missing.
				int fileResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", 0);
				int titleResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typeResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
				// A null filename passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.playlistId);
					return;
				} else if (pl != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander is stored in the field before build runs, so a CANCEL that
						// arrives during build can reach it.
						expander = new Playlist.PlaylistExpander(pl.playlistId, pl.playlistUri);
						if (expander != null) {
							String[] tracks = res.getStringArray(fileResId);
							String[] titles = res.getStringArray(titleResId);
							String[] descs  = res.getStringArray(descResId);
							String[] types  = res.getStringArray(typeResId);
							playlist = expander
								.withResources(tracks, titles, descs, types)
								.build();
						}
					}
				}
				// A cancel during build is reported as CANCELLED_EXPANDING even if build returned
				// a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist, so a later SAVE writes
						// the expanded version.
						currentPlaylist = playlist;
						broadcast.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
				// Saving runs only after the EXPANDED broadcast. savePlaylist then moves the
				// status on to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				// With no current playlist, expansion fails and the broadcast carries neither
				// filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes currentPlaylist, not a playlist taken from the intent. savePlaylist sets
			// SAVING again before it starts.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.action.CANCEL".equals(action)) {
			//taken care of by onStartCommand()
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs onHandleIntent jobs in sequence, so a CANCEL queued there would wait
		// behind the job it is meant to stop. Checking it here, on the main thread, flags the
		// running job at once.
		if (intent != null && "net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent still goes to super, which queues it, and onHandleIntent does nothing
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
