/*
 * Runs playlist work one request at a time on the IntentService worker thread: loading a playlist
 * file, adding tracks to the current playlist from resource string arrays, and saving a playlist
 * to a file. Each step is recorded as a PlaylistStatus, both in a field and in private shared
 * preferences, and each outcome is announced through local broadcasts. A successful load or expand
 * replaces the static currentPlaylist and notifies AudioService, and a later expand or save works
 * on that same shared playlist. Cancel requests arrive in onStartCommand on the main thread, where
 * they set a volatile flag and mark the active loader or expander cancelled; the worker checks
 * these once its own work returns. Static helpers read the stored status so other components can
 * poll progress.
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
 * This <code>IntentService</code> manages Playlists in the background:
 * <ul>
 * <li>Load a playlist from a file</li>
 * <li>Expand a partial playlist</li>
 * <li>Save a playlist to a file</li>
 * </ul>
 * This service sends local broadcasts revealing its progress so Activities can react appropriately.
 * The current status is also kept in shared preferences, so Activities can check whether an action
 * is in progress (see {@link #isLoading}, {@link #isExpanding} and {@link #isSaving}).
 */
public class Radio78941_PlaylistManager extends IntentService
{
    /**
     * Every ACTION_ and BROADCAST_ name below is built from this prefix; getPrefix just delegates
     * here.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    static String getPrefix() { return getActionPrefix(); }

    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio78941.PlaylistManager.";

    /**
     * Name of the private preferences file; the code here only writes and reads its "STATUS" key.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app408352.Radio78941.PlaylistManager";

    /**
     * The extra keys use their own prefix rather than ACTION_PREFIX, so changing ACTION_PREFIX
     * leaves them unchanged.
     */
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
    /**
     * createLoadIntent puts 0 here, which turns off the age check in loadPlaylist. An intent
     * without this extra gets 86,400,000 ms (one day) in onHandleIntent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
    /**
     * These four extras name string array resources read by the expand action; any that is missing
     * defaults to 0.
     */
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Cancel is acted on in onStartCommand, not as queued work.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS and, when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. Each new request replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing here clears this flag, so once a cancel arrives it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the NOT_LOADED broadcast
     * report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Obtained in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * An IntentService must always have a constructor that calls the super constructor.
     * The string supplied is used to name the worker thread, and is important only for debugging.
     */
    public Radio78941_PlaylistManager()
    {
        super("Radio78941_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load is cancelled by setting its state directly. This is skipped while SAVING,
        // because savePlaylist reuses the loader field for the write.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isStarted() || this.loader.isRunning()))
        {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is stopped through its own cancel method instead of a state field.
        if(this.expander != null && (this.expander.isStarted() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }

        // The cancellation flags are set before the superclass shuts down the worker looper.
        super.onDestroy();
    }

    /**
     * Create an <code>Intent</code> to send as input to <code>startService(Intent)</code>.
     * Add and remove items from the returned <code>Intent</code>.
     *
     * @param filename The filename from which to read and parse the playlist file.
     * @return An <code>Intent</code> to send as input to <code>startService(Intent)</code>.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent that targets this service class, with ACTION_LOAD and no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio78941_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Callers that want an age limit overwrite this extra on the returned intent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    /**
     * Alias of createLoadIntent.
     */
    static Intent getLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }

    /**
     * Load a playlist file.  This method must only be called from the IntentService
     * thread (e.g. from within <code>onHandleIntent</code>).
     *
     * @param filename         The filename to parse into a playlist.
     * @param maxAgeMillisecs  The maximum length of time that an existing playlist can exist before discarding it (in milliseconds).
     * @return                 The loaded playlist, or <code>null</code> if there was an error or the playlist is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        long playlistLastModifiedMillisecs;
        long lastModifiedMillisecsAgo;
        Playlist playlist = null;

        // A fresh loader for each load, so a cancel from onStartCommand reaches the one now
        // running.
        this.loader = new Playlist.PlaylistLoader();

        if(this.loader != null)
        {
            try
            {
                // The time is taken before loading, so the file's age is measured against when the
                // load began and the time spent reading does not add to it.
                long nowMillisecs = System.currentTimeMillis();

                this.loader.load(this, filename);

                // A cancelled load that throws no exception leaves the status unchanged
                // and returns null.
                if(!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    playlistLastModifiedMillisecs = this.loader.timestamp;
                    lastModifiedMillisecsAgo = nowMillisecs - playlistLastModifiedMillisecs;

                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit, so the status becomes STALE and null is
                    // returned. A negative age (a timestamp in the future) also counts as stale. A
                    // max age of 0 or less skips the check.
                    if(maxAgeMillisecs > 0L && (lastModifiedMillisecsAgo < 0L || lastModifiedMillisecsAgo > maxAgeMillisecs))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only the fresh path builds a playlist and tells AudioService. Storing it
                        // as currentPlaylist is left to the caller.
                        playlist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(this.loader.hasFailed())
                {
                    // Covers a loader that reports failure without throwing.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to yield NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null for stale, missing, unreadable or cancelled loads; the status set above tells
        // which.
        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, which is why onDestroy leaves the loader alone while
            // the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if(this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);

                    // SAVED is stored before the broadcast, so receivers that poll the status see
                    // the result.
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent);

                    // Returning here skips the error tail that every failed path reaches.
                    return;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // must have failed to save above
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        // No playlist id is sent; receivers get only the status and the filename, if any.
        this.broadcastError(filename, null);
    }

    /**
     * Stores the status in this service and in the shared preferences.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // commit writes synchronously, so the stored status is on disk before the next step or
        // broadcast.
        final SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if(prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS"))
        {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }

    /**
     * Repeats readStatus inline and counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS"))
        {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while the status is exactly EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING, not just SAVING.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return Radio78941_PlaylistManager.currentPlaylist;
    }

    /**
     * Replaces the shared playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio78941_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reports this.status as it stands, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent;

        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect even while the worker is busy with an earlier request.
        if(intent != null)
        {
            String action = intent.getAction();

            if(Radio78941_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;

                if(this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(this.expander != null)
                {
                    this.expander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
                // expander still active.
                this.stopSelf();
            }
        }

        // The cancel intent is still passed to the superclass and queued, and onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                Playlist playlist;
                String filename;
                long maxAgeMillisecs;

                // LOADING is stored first so pollers see progress during the read.
                this.setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24 /*milliseconds*/);

                if(filename != null && !"".equals(filename))
                {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // The checks cover the flag, the loader, and an expander left over from an
                    // earlier expand. Any of them discards a loaded playlist without storing it.
                    if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            Radio78941_PlaylistManager.currentPlaylist = playlist;

                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(intent2);
                        }
                    }
                    else
                    {
                        // The status extra lets receivers tell a stale file from a missing or
                        // unreadable one.
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, this.status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                }
                else
                {
                    // Reached for a null or empty filename, without touching the loader.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }

                return;
            }
            else if(ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the shared current playlist; with none there is
                // nothing to expand.
                Playlist playlistToExpand = Radio78941_PlaylistManager.currentPlaylist;

                if(playlistToExpand == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                Playlist playlist;
                String playlistId = playlistToExpand.id;
                String filename;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean savePlaylist;

                // A missing resource id extra yields 0.
                filesResId = intent.getIntExtra(Radio78941_PlaylistManager.EXTRA_FILES_RES_ID, 0x0);
                titlesResId = intent.getIntExtra(Radio78941_PlaylistManager.EXTRA_TITLES_RES_ID, 0x0);
                descriptionsResId = intent.getIntExtra(Radio78941_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0x0);
                trackTypesResId = intent.getIntExtra(Radio78941_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0x0);

                filename = intent.getStringExtra(Radio78941_PlaylistManager.EXTRA_FILENAME);
                // True only when the extra is set and the filename is not empty. A null filename
                // passes the test, and savePlaylist then reports ERROR_SAVING.
                savePlaylist = !"".equals(filename) && intent.getBooleanExtra(Radio78941_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources resources;

                // A cancel received before expansion starts ends the request without reading any
                // resources.
                if(this.cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    playlist = null;
                    return;
                }
                else if(playlistToExpand != null && (resources = this.getResources()) != null)
                {
                    // A new expander for each request, seeded with the current playlist's id and
                    // title.
                    this.expander = new Playlist.PlaylistExpander(playlistId, playlistToExpand.title);

                    if(this.expander != null)
                    {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);


                        // addTracks takes the four arrays together, and toPlaylist on its result
                        // builds the new playlist.
                        playlist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).toPlaylist();
                    }
                    else
                    {
                        playlist = null;
                    }
                }
                else
                {
                    playlist = null;
                }

                // Expanding may have been cancelled from onStartCommand():
                if(this.expander != null && this.expander.isCancelled())
                {
                    // Cancellation wins over a built playlist, which is dropped without replacing
                    // currentPlaylist.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if(playlist != null)
                {
                    // EXPANDED is stored before AudioService is told and before the broadcast.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the new playlist, and is notified before
                    // currentPlaylist switches.
                    AudioService.onPlaylistExpanded(playlist);
                    // Switch to the new playlist:

                    if(playlist != null)
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced only after AudioService has the new playlist, and before the
                        // broadcast so receivers read the new one.
                        Radio78941_PlaylistManager.currentPlaylist = playlist;

                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }

                    // Save the expanded playlist if requested:
                    if(savePlaylist)
                    {
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so after an expand-and-save the final stored status is a
                        // save status, not EXPANDED.
                        this.savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    // Reached when no playlist was built, for example if getResources returned
                    // null.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again once its inputs pass.
                this.setStatus(PlaylistStatus.SAVING);

                String filename;
                Playlist playlist;

                // The playlist to save is the current one:
                playlist = Radio78941_PlaylistManager.getCurrentPlaylist();
                // Saves whatever is currently shared; a null current playlist or a missing
                // filename ends in ERROR_SAVING.
                filename = intent.getStringExtra(Radio78941_PlaylistManager.EXTRA_FILENAME);

                this.savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }

        return;
    }
}
