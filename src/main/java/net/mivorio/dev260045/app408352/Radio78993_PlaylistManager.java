/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. A CANCEL
 * request is acted on in onStartCommand, on the main thread, where it flags the running loader or
 * expander. Each phase goes through setStatus, which keeps the status in a field and in shared
 * preferences, so the static helpers can report it from any context. Results go out as local
 * broadcasts. The static currentPlaylist is filled by a successful load or expand and is the input
 * for EXPAND and SAVE, so one of those must run first, or setCurrentPlaylist must be called.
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

public class Radio78993_PlaylistManager extends IntentService {

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio78993_PlaylistManager() {
		super("Radio78993_PlaylistManager");
	}
	
	/**
	 * With its trailing dot this prefix starts every action and broadcast; without the dot it is
	 * the shared-preferences file name used by setStatus and getStoredStatus.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app408352.Radio78993.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored file however old it is. The
	 * onHandleIntent default of one day applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Radio78993_PlaylistManager.class);
		intent.putExtra(
				"net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, failed or cancelled. If the
	 * loader is cancelled without throwing, the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Kept in the field so that onStartCommand and onDestroy, on the main thread, can mark
		// this loader cancelled while readFile runs here.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long fileTimestamp;
				// The time is taken before reading, so time spent in readFile does not count
				// towards the age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					fileTimestamp = loader.timestamp;
					// For example, now 10000, timestamp 4000 and max age 5000 give an age of 6000,
					// which is over the limit, so the result is STALE and null. A timestamp in the
					// future gives a negative age, which is also STALE.
					long age = now - fileTimestamp;
					// a non-positive max age accepts any stored playlist
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent runs its cancellation check
					// and its broadcast.
					AudioService.onPlaylistLoaded(result);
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
		return result;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet. Enum valueOf throws if the stored string
	 * is not a constant name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper owner) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = owner.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper owner) {
		PlaylistStatus status = getStoredStatus(owner);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as busy for both the loading check and the saving check.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper owner) {
		PlaylistStatus status = getStoredStatus(owner);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper owner) {
		PlaylistStatus status = getStoredStatus(owner);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sends whatever the status field holds, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Static, so it is shared across service instances in the process and can be read or set
	 * without one.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A success returns early. A null playlist, a null or empty filename, or an IOException all
	 * fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These three fields are volatile because the worker thread writes them and the main thread
	 * reads them in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

 	private static final String STATUS_KEY = "STATUS";
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * commit writes synchronously, so a getStoredStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Created before any intent is handled; every broadcast from this service goes through it
        // and stays within the app.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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

	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled; only a load that is running or pending is
		// flagged.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
        	// 86400000 ms is 24 hours.
        	final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        	if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
        	} else {
        		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               	// Cancellation takes priority: even a playlist that loadPlaylist returned is then
               	// reported as CANCELLED_LOADING.
               	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
               	} else {
                   	if (playlist != null) {
                   		if (playlist != null) {
                    		Intent i = new Intent();
                    		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    		i.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Set before the broadcast so that receivers calling
                    		// getCurrentPlaylist get the new playlist.
                    		currentPlaylist = playlist;
                			i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
                    		i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    		broadcaster.sendBroadcast(i);
                   		}
                	} else {
                   		Intent i = new Intent();
                    	i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    	i.addCategory(Intent.CATEGORY_DEFAULT);
                   		// The status carries the reason loadPlaylist recorded, such as STALE,
                   		// NOT_FOUND or ERROR_LOADING.
                   		i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
                		i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
                    	broadcaster.sendBroadcast(i);
                	}
               	}
        	}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String id = playlist.id;
    			// The four resource ids default to 0. Resources.getStringArray throws for an id
    			// that does not exist, so callers must supply all four.
    			final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypeResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			final String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
    			// An empty filename turns saving off. A null filename keeps the flag, and
    			// savePlaylist then reports ERROR_SAVING.
    			final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        		Playlist expandedPlaylist = null;
				if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlist.id);
	            	return;
				} else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
	                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                	if (expander != null) {
    		        		String[] files = resources.getStringArray(filesResId);
	        				String[] titles = resources.getStringArray(titlesResId);
	        				String[] descriptions = resources.getStringArray(descriptionsResId);
        					String[] trackTypes = resources.getStringArray(trackTypeResId);
        	            	// The repeat mode is taken from the current playlist; the tracks come
        	            	// only from the four arrays.
        	            	expander.repeatMode = playlist.repeatMode;
        	            	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                	}
					}
				}
               	// Checked before the result, so a cancel that arrives during addTracks is reported
               	// as CANCELLED_EXPANDING.
               	if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, id);
               	} else if (expandedPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(expandedPlaylist);
                   	if (expandedPlaylist != null) {
                   		Intent i = new Intent();
                   		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                   		i.addCategory(Intent.CATEGORY_DEFAULT);
                   		currentPlaylist = expandedPlaylist;
                   		i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                   		broadcaster.sendBroadcast(i);
                   	}
                	// The save runs after EXPANDED has been broadcast. If it fails, it sends its
                	// own error and leaves currentPlaylist expanded.
                	if (saveAfterExpanding) {
                		savePlaylist(expandedPlaylist, filename);
                	}
               	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, id);
               	}
			} else {
            	// There was no current playlist, so the error carries no id.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// savePlaylist sets SAVING again and rejects a null currentPlaylist or a missing
			// filename.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
}
