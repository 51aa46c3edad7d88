/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent chooses a job by the intent
 * action. Load reads a file through a PlaylistLoader and checks its age. Expand builds a new
 * playlist from four string-array resources through a PlaylistExpander. Save writes the current
 * playlist through a loader. Progress is kept in a status field that is also stored in private
 * SharedPreferences, so static helpers can read it from any context. Cancel commands are handled
 * on the main thread in onStartCommand, which sets flags that the worker checks between steps.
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

public class Radio78936_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Hold the running loader and expander so that a cancel command or onDestroy can mark them
	 * cancelled from the main thread; each load and each save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel command and never cleared, so every later load or expand handled by
	 * this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	final private static String PREF_FILENAME = "net.mivorio.dev260045.app408352.Radio78936.PlaylistManager";
	final private static String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives the service instance; the expand command reads it, and successful
	 * loads and expansions replace it.
	 */
	private static Playlist currentPlaylist;

	final private static String ACTION_ROOT = "net.mivorio.dev260045.app408352.Radio78936.PlaylistManager.";

	 // Commands
	final private static String ACTION_LOAD = ACTION_ROOT + "action.LOAD";
	final private static String ACTION_EXPAND = ACTION_ROOT + "action.EXPAND";
	final private static String ACTION_SAVE = ACTION_ROOT + "action.SAVE";
	final private static String ACTION_CANCEL = ACTION_ROOT + "action.CANCEL";

	// Extras
	final private static String EXTRA_ROOT = "net.mivorio.dev260045.app408352.PlaylistManager.";
	final private static String EXTRA_FILENAME = EXTRA_ROOT + "extra.FILENAME";
	final private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_ROOT + "extra.MAX_AGE_MILLISECS";
	final private static String EXTRA_FILES_RES_ID = EXTRA_ROOT + "extra.FILES_RES_ID";
	final private static String EXTRA_TITLES_RES_ID = EXTRA_ROOT + "extra.TITLES_RES_ID";
	final private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT + "extra.DESCRIPTIONS_RES_ID";
	final private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT + "extra.TRACK_TYPES_RES_ID";
	final private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT + "extra.SAVE_AFTER_EXPANDING";
	final private static String EXTRA_STATUS = EXTRA_ROOT + "extra.STATUS";
	final private static String EXTRA_PLAYLIST_ID = EXTRA_ROOT + "extra.PLAYLIST_ID";

	// Broadcasts
	final private static String BROADCAST_ROOT = "net.mivorio.dev260045.app408352.Radio78936.PlaylistManager.broadcast.";
	final public static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ROOT + "PLAYLIST_LOADED";
	final public static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ROOT + "PLAYLIST_NOT_LOADED";
	final public static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ROOT + "PLAYLIST_EXPANDED";
	final public static String BROADCAST_PLAYLIST_SAVED = BROADCAST_ROOT + "PLAYLIST_SAVED";
	final public static String BROADCAST_ERROR = BROADCAST_ROOT + "ERROR";

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Radio78936_PlaylistManager()
	{
		super("Radio78936_PlaylistManager");
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus from another context sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences settings = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every command action constant begins with this prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_ROOT;
	}

	/**
	 * Reads the stored status rather than the field, so it also reflects a value left behind when
	 * a service instance stopped mid-job.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (settings != null)
			if (settings.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist, so a file of any age loads; a load
	 * intent without this extra gets 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio78936_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is left alone so that the write can finish; loads and expansions
	 * still running are cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job already
	 * running on the worker; the cancel intent is still queued and is a no-op in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				final Playlist playlist;

				// A null filename leaves the FILENAME extra out of the error broadcast.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);

					// Any of the three cancel sources turns the result into CANCELLED_LOADING,
					// even if a playlist was read and AudioService was already told of it inside
					// loadPlaylist.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								Radio78936_PlaylistManager.setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcaster.sendBroadcast(broadcast);
							}
						}
						else
						{
							// The status extra is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				final Playlist expanded;
				final String id;
				final int files, titles, descriptions, trackTypes;
				final String filename;
				final boolean save;

				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					id = playlist.id;

					// These are resource ids of string arrays; a missing extra gives 0, which is
					// not a valid id, so getStringArray throws Resources.NotFoundException.
					files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the work entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so that a cancel arriving while expand runs can
							// reach it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] fileResIds = resources.getStringArray(files);
								final String[] titleResIds = resources.getStringArray(titles);
								final String[] descriptionResIds = resources.getStringArray(descriptions);
								final String[] trackTypeResIds = resources.getStringArray(trackTypes);

								expanded = expander.expand(fileResIds, titleResIds, descriptionResIds, trackTypeResIds).build();
							}
							else
								expanded = null;
						}
						else
							expanded = null;
					}
					else
						expanded = null;

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when a playlist was built.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expanded != null)
					{
						// Notify the audio service that the update has been completed
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the current playlist is replaced and the
						// broadcast is sent.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							Radio78936_PlaylistManager.setCurrentPlaylist(expanded);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							broadcaster.sendBroadcast(broadcast);
						}

						// Saving runs right away on the same worker thread, so the status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expanded, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the static current playlist, whichever command last set it.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand before onHandleIntent is called
			}
		}
	}

	/**
	 * Returns the playlist only when it was read and is fresh enough; otherwise returns null and
	 * leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		final long now;
		final long age;

		if (loader != null)
		{
			try
			{
				// Taken before the read, so the age runs from the file timestamp to the start of
				// loading.
				now = System.currentTimeMillis();
				loader.read(this, filename);
				// If the loader was cancelled without failing, the status stays LOADING and null
				// is returned; onHandleIntent then reports the cancellation.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					age = (now - loader.timestamp);

					// With maxAge 86400000, timestamp 1000 and now 5000, the age is 4000 and the
					// file loads; a timestamp later than now gives a negative age, which counts as
					// stale unless maxAge is 0 or less.
					if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Received file is stale
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * Any rejected argument or write IOException falls through to ERROR_SAVING and an error
	 * broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String id)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status last set, so every caller sets the error status before calling; the
		// filename and id extras are added only when they are non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(broadcast);
	}
}
