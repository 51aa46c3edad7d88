/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in private
 * SharedPreferences, so other components can ask about progress through the static readStatus
 * helpers without binding to the service. The playlist that was loaded or expanded is kept in a
 * static field, so a later EXPAND or SAVE intent, even one handled by a new service instance,
 * works on it. Cancellation arrives through onStartCommand on the main thread. It sets flags and
 * cancels the loader and expander, and the worker checks those after each load or expand.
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

public class Radio152743_PlaylistManager extends IntentService {

	/**
	 * Request actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL", and broadcasts use this prefix plus "broadcast.*". Their extras use the
	 * separate EXTRA_PREFIX, so receivers must read extras with that one.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio152743.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app408352.PlaylistManager.extra.";
	/**
	 * This preferences file holds a single "STATUS" key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app408352.Radio152743.PlaylistManager";

	/**
	 * These fields are volatile because onStartCommand and onDestroy cancel them on the main
	 * thread while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a single service instance and can be shared with the static accessors
	 * at the end of the class.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio152743_PlaylistManager() {
		super("Radio152743_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
	 * gets one day instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent = new Intent(ACTION_PREFIX+"action.LOAD", null, ctx, Radio152743_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PREFIX+"FILENAME", filename);
		loadIntent.putExtra(EXTRA_PREFIX+"MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. When
	 * cancelled the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist pl = null;
		// Stored in the field rather than a local so that onStartCommand and onDestroy can mark it
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a file stamped 1000 ms ago with a 500 ms limit is STALE. A
					// timestamp in the future gives a negative age, which is also treated as
					// stale.
					long age = currentTimeMillis - loader.timestamp;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						pl = null;
					} else {
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent makes it current
						// and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(pl);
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
		return pl;
	}

	public void onCreate() {
		super.onCreate();
		// Must be set before any request is handled, because every branch of onHandleIntent ends
		// in a broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	};

	public void onDestroy() {
		// While status is SAVING the loader is not marked cancelled, so a write in progress can
		// finish. A running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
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
			if ((ACTION_PREFIX+"action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String loadFilename = intent.getStringExtra(EXTRA_PREFIX+"FILENAME");
				final long MILLISECS_IN_DAY = 86400000L;
				// Defaults to one day when the extra is absent. createLoadIntent always supplies
				// 0.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PREFIX+"MAX_AGE_MILLISECS", MILLISECS_IN_DAY);
				if (loadFilename == null || "".equals(loadFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFilename, null);
				} else {
					final Playlist pl = loadPlaylist(loadFilename, maxAgeMilliseconds);
					// Cancellation takes priority over the load result. A loader cancelled
					// mid-load returns null with status still LOADING, and this turns it into
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFilename, null);
					} else {
						if (pl != null) {
							if (pl != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_LOADED");
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Made current before the broadcast, so receivers that call
								// getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(pl);
								bcastIntent.putExtra(EXTRA_PREFIX+"FILENAME", loadFilename);
								bcastIntent.putExtra(EXTRA_PREFIX+"PLAYLIST_ID", pl.id);
								broadcastManager.sendBroadcast(bcastIntent);
							}
						} else {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name here is STALE, NOT_FOUND or ERROR_LOADING.
							bcastIntent.putExtra(EXTRA_PREFIX+"STATUS", status.name());
							bcastIntent.putExtra(EXTRA_PREFIX+"FILENAME", loadFilename);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					}
				}
			} else if ((ACTION_PREFIX+"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					Playlist newPlaylist = null;
					final String oldPlaylistId = currentPlaylist.id;
					// Each id must name a string array resource. The four arrays go to addTracks
					// side by side.
					int filesResId = intent.getIntExtra(EXTRA_PREFIX+"FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX+"TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX+"DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX+"TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX+"FILENAME");				
					// An empty filename turns off saving. A null filename can still request a
					// save, and savePlaylist then reports ERROR_SAVING.
					boolean shouldSavePlaylist = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PREFIX+"SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the repeat and shuffle modes of the
								// playlist it replaces.
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypesArray).build();
							}
						}
					}
					// An expander cancelled during addTracks/build wins over any playlist it
					// produced. The error carries the old playlist id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);					
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Order: AudioService is told first, then the playlist becomes current
							// and PLAYLIST_EXPANDED is sent, and only then is the optional save
							// run.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED");
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(newPlaylist);
								bcastIntent.putExtra(EXTRA_PREFIX+"PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(bcastIntent);
							}
							if (shouldSavePlaylist) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);					
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if ((ACTION_PREFIX+"action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PREFIX+"FILENAME");				
				Playlist pl = getCurrentPlaylist();
				// Saves whatever playlist is current now. With none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(pl, filename);
			} else if ((ACTION_PREFIX+"action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from write all fall through to
	 * ERROR_SAVING plus an error broadcast. Only success returns early.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_SAVED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_PREFIX+"FILENAME", filename);
				broadcastManager.sendBroadcast(bcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The broadcast carries the status field, so setStatus must run before this call. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String loadOrSaveFilename, String expandOldPlaylistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(ACTION_PREFIX+"broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_PREFIX+"STATUS", status.name());
		if (loadOrSaveFilename != null) {
			bcastIntent.putExtra(EXTRA_PREFIX+"FILENAME", loadOrSaveFilename);
		}
		if (expandOldPlaylistId != null) {
			bcastIntent.putExtra(EXTRA_PREFIX+"PLAYLIST_ID", expandOldPlaylistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// The stored string goes to valueOf, so it has to be the name of a PlaylistStatus
				// constant, which is what setStatus writes.
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this method returns.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus aStatus = readStatus(ctx);
		return (aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus aStatus = readStatus(ctx);
		return (aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, before it is queued. This lets
		// CANCEL interrupt a request that is already running. The CANCEL intent is still queued
		// afterwards, where onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ((ACTION_PREFIX+"action.CANCEL").equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

}
