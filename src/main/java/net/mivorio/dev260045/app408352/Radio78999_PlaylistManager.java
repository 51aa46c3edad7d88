/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one intent at a
 * time, and reports each outcome as a local broadcast. Every step also writes a status to private
 * SharedPreferences, so other components can query progress through the static getStatus helpers.
 * onStartCommand sees each intent first on the main thread and handles CANCEL by flagging the
 * running loader or expander; onHandleIntent then runs LOAD, EXPAND or SAVE. EXPAND and SAVE work
 * from the static currentPlaylist, so a successful LOAD, an earlier EXPAND or setCurrentPlaylist
 * must come first.
 */
package net.mivorio.dev260045.app408352;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio78999_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by ACTION_CANCEL and never reset here, so once set it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio78999.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app408352.PlaylistManager.";
    /**
     * Static, so it outlives a single service instance within the process; it changes only on a
     * successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	public static final String
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
        BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
	    BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
	    BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"
	;
	
	protected static final String
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
        EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"
	;
	
	/**
	 * A max age of 0 turns off the expiry test in loadPlaylist, so a load started from this intent
	 * is never reported as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio78999_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Returns a playlist only if the loader finished without being cancelled or failing and the
	 * file is within the expiry. For example, with the one-day default (86,400,000 ms) and a
	 * timestamp two days old, age is 172,800,000, which is above the limit, so the status becomes
	 * STALE and null is returned. A negative age, meaning a timestamp in the future, also counts
	 * as stale.
	 */
	private Playlist loadPlaylist(String filename, long expiryInMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return playlist;
		PlaylistStatus errorStatus = null;
		
		try {
			// The clock is read before loading, so time spent reading the file is not counted
			// toward the file's age.
			long currentTimeInMillis = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
				long age = currentTimeInMillis - playlistLoader.timestamp;
				if (expiryInMillis > 0L && (age < 0L || age > expiryInMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller broadcasts, so playback sees the new
					// playlist first.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistLoader.hasFailed()) {
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure other than a missing file is reported as ERROR_LOADING.
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		// If the loader was cancelled without an exception, the status is left as set by the
		// caller, LOADING, and null is returned.
		if (errorStatus != null) setStatus(errorStatus);
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name is the action prefix without its trailing dot and must match the
		// one in setStatus. If no status was ever stored, UNKNOWN is returned.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status =  PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call from another component right
                // after this sees the new value.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here, so callers treat an expansion in progress as a load
        // that has not finished.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio78999_PlaylistManager() {
		super("Radio78999_PlaylistManager");
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left running so the file write is not cut short; the
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		// This method runs on a background thread
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			if (ACTION_LOAD.equals(action)) {
			    setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; createLoadIntent always supplies
				// 0.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
	                playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked after loading and wins over a result, so a playlist
                    // loaded during a cancel is dropped and currentPlaylist keeps its old value.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result without cancellation carries the status set in
                        // loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers
                        // can tell the causes apart.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is updated before the broadcast, so receivers
                                // that call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field so a concurrent setCurrentPlaylist cannot
                // swap the base partway through.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String baseFilename = basePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off here; a null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends the intent early, after
                    // the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        playlist = null;
                        return;
                    } else if (basePlaylist == null) {
                        playlist = null;
                    } else {
                        Resources res = getResources();
                        // The do-while(false) lets each break jump to the outcome checks below
                        // with playlist still null, which then reports ERROR_EXPANDING.
                        do {
                            if (res == null) break;
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (playlistExpander == null) break;
                            final String[] fileUrls = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlist = playlistExpander.expand(fileUrls, titles, descriptions, trackTypes).toPlaylist();
                        } while (false);
                    }
                    // Cancellation is checked before the null check, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseFilename);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseFilename);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs in the same worker call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
		}
	}

    /**
     * Reads EXTRA_STATUS from the status field, so callers must call setStatus before this to
     * broadcast the right status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigning playlistLoader here exposes the save to onDestroy, which skips cancelling
            // it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(Radio78999_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
}
