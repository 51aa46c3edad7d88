/*
 * Runs playlist loading, expanding from string-array resources, and saving as queued requests on
 * one IntentService worker thread, and reports each outcome through local broadcasts. Each step's
 * progress is recorded by setStatus both in an in-memory field and in private shared preferences,
 * so readStatus and its helpers can query it from other components without binding to the service.
 * The loaded or expanded playlist is held in a static field that outlives the service instance:
 * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it flags the running loader or expander and stops the
 * service.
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

public class Radio78985_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError and PLAYLIST_NOT_LOADED report its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// allow this thread to be cancelled while in the middle of loading or expanding
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save, so cancel and onDestroy act on whichever loader the latest
	 * request created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it is shared across service instances and stays set after the service stops, as
	 * long as the process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Action and broadcast names are this prefix plus a suffix such as action.LOAD; extra keys use
	 * their own literal strings, which senders and receivers must spell identically.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app408352.Radio78985.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Radio78985_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load
		// the file whatever its age.
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// convenience methods
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus constant name; a missing key yields UNKNOWN.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public Radio78985_PlaylistManager() {
		super("Radio78985_PlaylistManager");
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
			// If the extra is absent the limit defaults to 86400000 ms, that is 24 hours.
			final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			if (filename == null || "".equals(filename)) {
				// invalid filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the null test, so a cancelled request reports
			// CANCELLED_LOADING even if a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra tells receivers
			// which one.
			if (playlist == null) {
				Intent outgoingIntent = new Intent();
				outgoingIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outgoingIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
				outgoingIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(outgoingIntent);
				return;
			}
			if (playlist != null) {
				Intent outgoingIntent = new Intent();
				outgoingIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast is sent, so a receiver calling getCurrentPlaylist
				// sees the new playlist.
				Radio78985_PlaylistManager.currentPlaylist = playlist;
				outgoingIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
				outgoingIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(outgoingIntent);
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion builds on the playlist already loaded; its id is kept so error broadcasts
			// can name the playlist that stays current.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			final String oldPlaylistId = oldPlaylist.id;
			
			// Each missing resource id defaults to 0, which getStringArray rejects with
			// Resources.NotFoundException.
			int filesResourceId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResourceId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResourceId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResourceId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
			// A null filename passes this test; savePlaylist then refuses it and broadcasts
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					if (expander != null) {
						final String[] audioTitles = resources.getStringArray(filesResourceId);
						final String[] songTitles = resources.getStringArray(titlesResourceId);
						final String[] descriptions = resources.getStringArray(descriptionsResourceId);
						final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						// The four arrays are handed to the expander in this order; a cancel
						// arriving meanwhile is seen through the expander's isCancelled
						// afterwards.
						playlist = expander.expand(audioTitles, songTitles, descriptions, trackTypes).toPlaylist();
					}
				}	// end of if (resources != null)
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);

			// AudioService gets the expanded playlist before currentPlaylist switches to it.
			AudioService.onPlaylistExpanded(playlist);
			
			if (playlist != null) {
				Intent outgoingIntent = new Intent();
				outgoingIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				Radio78985_PlaylistManager.currentPlaylist = playlist;
				outgoingIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(outgoingIntent);
			}

			// Saving runs only after the PLAYLIST_EXPANDED broadcast, so receivers see the
			// expanded playlist before any PLAYLIST_SAVED or save error.
			if (saveAfterExpanding) {
				savePlaylist(playlist, filename);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if none is set, savePlaylist broadcasts
			// ERROR_SAVING.
			savePlaylist(Radio78985_PlaylistManager.currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME"));
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * @return Playlist object if loaded, null if not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Leaves status as STALE, NOT_FOUND, ERROR_LOADING or FRESH. If open reports cancel,
		// status stays LOADING; if it reports an error, status becomes ERROR_LOADING.
		Playlist playlist = null;
		// Assigned to the field so onStartCommand can cancel this loader from the main thread
		// while open or load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before open, so the age is measured from when the request began.
				final long timeNow = System.currentTimeMillis();		// in GMT
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: maxAgeMillis 86400000 and a timestamp two days old gives millis
				// 172800000, which exceeds the limit, so STALE is set and null returned; a
				// timestamp in the future gives a negative age and is also STALE.
				final long millis = timeNow - loader.timestamp;
				// if maxAge > 0 assume we're just trying to make sure we load a fairly recent version.
				// if the file's age is negative or greater than maxAgeMillis, consider its contents out of date.
				if (maxAgeMillis > 0 && (millis < 0 || millis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.load(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist as current.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is rebuilt around the playlist to write it, replacing the field so a
			// later cancel targets the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent outgoingIntent = new Intent();
					outgoingIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outgoingIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(outgoingIntent);
					saved = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Set both when validation fails and when save throws IOException.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onDestroy() {
		// While saving, the loader's state is left alone so a write in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					// The loader is cancelled by setting its state directly, whereas the expander
					// is asked through cancel().
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();

	}
	
	private void broadcastError(String filename, String oldPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever setStatus last recorded, so callers set the error status
		// first.
		errorIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
		}
		if (oldPlaylistId != null) {
			errorIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker runs requests one at a
			// time; this runs on the main thread and can flag the request in progress.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running or pending.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;	// save in instance/memory within the current process
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());	// save in persistent memory
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				edit.commit();
			}
		}
	}
}
