/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static helpers can read progress from any ContextWrapper
 * without a service instance. A loaded or expanded playlist becomes the static current playlist,
 * which the SAVE and EXPAND requests then read. A CANCEL intent is caught in onStartCommand, on
 * the calling thread, where it flags the running loader and expander, and the worker checks those
 * flags after loading or expanding.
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

public class Radio248047_PlaylistManager extends IntentService {

    public Radio248047_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio248047_PlaylistManager");
    }

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * The volatile fields are written on the worker thread and read in onStartCommand and
	 * onDestroy on the main thread, or the reverse.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * Broadcast actions are this prefix plus "broadcast.", and incoming actions are this prefix
	 * plus "action.". Extra keys use a different prefix without the Radio248047 segment.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.";
	}

	/**
	 * Returns null when the file is missing, stale, unreadable or cancelled. On cancel the status
	 * is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A negative age means the stored timestamp is later than the start time.
					// Example: with a maximum of 86400000 and a timestamp 90000000 ms before the
					// start, the age exceeds the maximum and the result is STALE.
					long age = startTime - loader.timestamp;
					// A positive maximum age rejects playlists older than that
					if (maxAgeMilliSecs <= 0 || !(age < 0 || age > maxAgeMilliSecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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


	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, skips straight to the shared error path at
		// the end.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Can't save any playlist ...
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				// Can't save playlist ...
			} else {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Radio248047_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
					// Returning early keeps a successful save from reaching the ERROR_SAVING
					// status and the error broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Every failure path in this method, including a write that throws, ends here.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a static getStatus call on another thread sees the new
		// value as soon as this returns.
		SharedPreferences sp = getSharedPreferences("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio248047_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must set the error status before
		// broadcasting.
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		// Also returns true while the status is EXPANDING.
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			// In the shown code, only setStatus writes this key, and it stores enum names.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.action.LOAD", null, context, Radio248047_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started this
		// way accepts a playlist file of any age.
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // milliseconds
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while saving, so an in-progress write is not cut
		// short when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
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
			if ("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
				// Without the extra, playlists older than 86400000 ms (24 hours) are treated as
				// stale.
				long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes priority, so a playlist read before the cancel arrived is
					// discarded and not made current.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio248047_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);

					} else if (loadedPlaylist != null) {

						// Send a broadcast that the playlist has been loaded ...
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio248047_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load, so a failed load
						// keeps the previous playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);

					}
				}
			} else if ("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through the expand.
				Playlist playlist = currentPlaylist;
				String playlistId = null;

				if (playlist != null) {
					// Collect expand parameters ...
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int fileResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
					// An empty filename forces the save off. A null filename still reads the flag,
					// and savePlaylist then rejects the null name.
					boolean saveAfterExpanding = ("".equals(filename) ? false :
						intent.getBooleanExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;

					// The early return skips the outcome checks below, because the cancel status
					// has already been set and broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist == null) {
					} else {

						Resources resources = getResources();
						if (resources == null) {
						} else {

							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander == null) {
							} else {

								String[] expandTs = resources.getStringArray(fileResId);
								String[] expandTitles = resources.getStringArray(titlesResId);
								String[] expandDescriptions = resources.getStringArray(descriptionsResId);
								String[] expandTrackTypes = resources.getStringArray(trackTypesResId);


								expandedPlaylist = expander.expand(expandTs, expandTitles, expandDescriptions, expandTrackTypes).getPlaylist();
							}
						}
					}

					// A cancel seen by the expander outranks a produced playlist, so it reports
					// CANCELLED_EXPANDING even if expand returned a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// The status is recorded before AudioService and broadcast receivers hear
						// of the result, so a receiver that queries getStatus sees EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist;
                        // currentPlaylist switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio248047_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, replacing
							// the EXPANDED status.
							savePlaylist(expandedPlaylist, filename);
						}
					}

				} else {
					// Reached when there is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if ("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.action.SAVE".equals(action)) {

				// Set before the filename is checked, so a request without a filename moves from
				// SAVING to ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);

			} else if ("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the calling thread while the worker may still be busy, which is why
				// these fields are volatile.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
