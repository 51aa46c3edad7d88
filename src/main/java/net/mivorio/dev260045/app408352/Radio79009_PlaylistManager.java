/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in
 * a volatile field and in shared preferences, so other components can poll it through the static
 * getStatus helpers. The playlist from a successful LOAD or EXPAND is kept in a static field;
 * EXPAND and SAVE work on whatever is stored there, so a LOAD must succeed first. CANCEL is acted
 * on in onStartCommand on the main thread, while the worker checks the cancel flags after loading
 * and around expanding.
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
 * Non-Activity class to manage audio playlists in a background thread
 * so waiting for them to load does not block the user interface.
 *
 * @see IntentService
 */
public class Radio79009_PlaylistManager extends IntentService
{
    /**
     * Returns the prefix shared by the ACTION_ and BROADCAST_ constants,
     * "net.mivorio.dev260045.app408352.Radio79009.PlaylistManager."; the EXTRA_ keys lack the
     * "Radio79009." segment and so do not start with it.
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev260045.app408352.Radio79009." + class_name + ".";
    }
    public static final String class_name = "PlaylistManager";
    /**
     * onHandleIntent and onStartCommand compare actions with equals, so callers must use these
     * exact strings; an unknown action is ignored.
     */
    public static final String ACTION_LOAD = "net.mivorio.dev260045.app408352.Radio79009." + class_name + ".action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev260045.app408352.Radio79009." + class_name + ".action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev260045.app408352.Radio79009." + class_name + ".action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app408352.Radio79009." + class_name + ".action.CANCEL";
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352." + class_name + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352." + class_name + ".extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352." + class_name + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352." + class_name + ".extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352." + class_name + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352." + class_name + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352." + class_name + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352." + class_name + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352." + class_name + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this app's process
     * get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app408352.Radio79009." + class_name + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app408352.Radio79009." + class_name + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app408352.Radio79009." + class_name + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app408352.Radio79009." + class_name + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app408352.Radio79009." + class_name + ".broadcast.ERROR";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; its
     * name is sent as EXTRA_STATUS in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load, save or expand and volatile so a CANCEL on the main thread reaches
     * the object the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and checked after a load and before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; the next instance finds the previous result here.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that starts this IntentService with the LOAD action
     * to load an audio playlist in the background thread.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Stores a max age of 0, which loadPlaylist treats as no age limit, so a saved playlist of
        // any age is accepted; the 24-hour default applies only when the extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio79009_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAge = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    public Radio79009_PlaylistManager()
    {
        super("Radio79009_PlaylistManager");
    }

    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called on the worker thread, one intent at a time, in the order the intents were started.
     */
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is missing: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // 24 hrs
                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // has no filename extra when it was null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loading whatever the result, so a playlist
                    // that loaded fine is discarded if a CANCEL arrived meanwhile.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // Reached when loadPlaylist returned null without a cancel; the status it
                        // set (NOT_FOUND, STALE or ERROR_LOADING) goes out in EXTRA_STATUS so
                        // receivers can tell, e.g., an out-of-date file from a missing one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Uses the playlist left by an earlier LOAD or EXPAND; with none, expansion fails
                // with ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.playlistId;
                    // The four ids default to 0, which is never a valid resource id, so callers
                    // must supply all four for getStringArray to find the arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylistAfterExpand = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expander takes the current playlist's id and base URL; the four
                            // string arrays are passed in files, titles, descriptions, track-types
                            // order.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.baseUrl);
                            if (playlistExpander != null)
                            {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins over any result, so the expanded playlist is
                    // neither stored nor broadcast.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so the stored status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpand)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves the static current playlist; if none was loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Leaves a loader alone while status is SAVING, so a save in progress is not marked cancelled;
     * a running or pending expander is cancelled either way.
     */
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while the worker is still busy. The CANCEL intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the status last persisted by setStatus, or UNKNOWN if none was ever written; valueOf
     * throws IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app408352.Radio79009." + class_name, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * True only for LOADING or EXPANDING as read from shared preferences, so it works without a
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        boolean loadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return loadingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        boolean expanding = (getStatus(context) == PlaylistStatus.EXPANDING);
        return expanding;
    }

    /**
     * True only for SAVING or EXPANDING, read the same way.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus stat = getStatus(context);
        boolean savingOrExpanding = (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
        return savingOrExpanding;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Called by the worker after a successful load or expansion; other classes can set it too,
     * since it is package-visible.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns the parsed playlist only when the file loads, is not cancelled and is fresh enough;
     * every other path returns null with status set to ERROR_LOADING, STALE or NOT_FOUND, or
     * unchanged on cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from the start of the load.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On failure the status becomes ERROR_LOADING. On cancel no status is set here,
                // and the caller records the cancellation.
                if (playlistLoader.hasFailed() || playlistLoader.isCancelled())
                {
                    if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // With a max age of 86,400,000 ms, a file stamped 90,000,000 ms before now is
                    // 3,600,000 ms too old and becomes STALE. A negative age, from a stamp later
                    // than now, is STALE too unless maxAgeMilliSecs is 0 or less.
                    final long ageMillisecs = now - playlistLoader.timestamp;
                    if (maxAgeMilliSecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMilliSecs))
                    {
                        // Parsing happens only for a fresh file, so a stale one is never parsed or
                        // passed to AudioService.
                        playlist = playlistLoader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader for writing, which also makes a later CANCEL or onDestroy
     * target the saver. On success it broadcasts PLAYLIST_SAVED and returns; a null playlist,
     * empty filename or IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status name so receivers can tell the cause; filename and playlist id are
     * added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus stat)
    {
        // Also persist the status in shared preferences so that getStatus() can read it.
        status = stat;
        // The same preferences name and "STATUS" key that getStatus reads; commit() writes
        // synchronously, so a component calling getStatus after a broadcast sees the status that
        // broadcast reflects.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app408352.Radio79009." + class_name, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", stat.name());
                prefsEditor.commit();
            }
        }
    }
}
