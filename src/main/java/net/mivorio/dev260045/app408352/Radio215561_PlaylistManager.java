/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Progress goes through setStatus, which
 * updates the instance field and also persists it to shared preferences, so the static
 * isLoading-style checks can read it from any Context. A successful load or expand replaces the
 * static current playlist. EXPAND and SAVE both work on that current playlist, so it must first be
 * set by a LOAD or by setCurrentPlaylist. CANCEL is intercepted in onStartCommand on the main
 * thread, which lets it stop a loader or expander while onHandleIntent is still busy with earlier
 * work.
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
 * This class deals with all the important aspects of Playlists, namely:
 * Loading from a Playlist file
 * Expanding a Playlist from the media files, titles, descriptions and track types in the resources
 * Saving to a Playlist file
 * Keeping track of the current Playlist
 */
public class Radio215561_PlaylistManager extends IntentService
{
    /**
     * Created in onCreate, so every broadcast sent from onHandleIntent goes through a non-null
     * manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only from onStartCommand on the main thread and read on the worker thread, hence
     * volatile; once set, later LOAD and EXPAND requests report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written by setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load and on each save, and reached from the main thread by onStartCommand
     * and onDestroy to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives this service instance and can be read by other classes through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    // prefs name
    private static final String PREFS_NAME = "net.mivorio.dev260045.app408352.Radio215561.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name that readStatus parses back.
     */
    private static final String PREF_PLAYING_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio215561.PlaylistManager.";
    // Action strings
    // Intents with these Action strings can be sent to this Class
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent Extras for use with the above Intent Actions
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // These are the Broadcasts which this class sends out to let people know how its getting on
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Default maximum age (in milliseconds) of a Playlist file before it counts as stale
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;


    /**
     * IntentService needs a name for its worker thread.
     */
    public Radio215561_PlaylistManager()
    {
        super("Radio215561_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here so that all later broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is only saving is left alone, so a save in progress is not marked cancelled;
     * any running expander is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        // Make sure loader stops its work
        if (status != PlaylistStatus.SAVING) // we disregard normal loader operation if we've switched to saving
        {
            if (loader != null)
            {
                if (loader.isStarted() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null)
            if (expander.isStarted() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the Intent is queued, so a CANCEL reaches a loader or
     * expander that the worker thread is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests are handled here so they take effect
        // while onHandleIntent() is still busy with an earlier Intent

        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Loader and expander are cancelled in different ways: the loader's state field is
                // set directly, while the expander is cancelled through its cancel method.
                cancelled = true;
                // force immediate cancellation
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stops the service, which also leads to onDestroy and its cancellation checks.
                stopSelf();
            }
        }

        // The CANCEL Intent is still queued here, and onHandleIntent ignores it when its turn
        // comes.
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
                // Without the extra, a playlist older than one day (86,400,000 ms) counts as
                // stale; createLoadIntent passes 0 to accept any age.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and sends an ERROR_LOADING broadcast.
                if (filename != null && !"".equals(filename))
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked before the null result, because a cancelled load also returns null
                    // and must be reported as CANCELLED_LOADING rather than as not loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        // loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            // loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast goes out, so receivers that call
                            // getCurrentPlaylist already see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Couldn't load a playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING
                        // from loadPlaylist().
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Status is persisted first, so isExpanding reports true for the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist to expand is the one left by the last load, expand or
                // setCurrentPlaylist call.
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null)
                {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistToExpandId = playlistToExpand.id;
                // All four resource-id extras must be given; a missing one defaults to 0, and
                // getStringArray throws for that id.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename passes this test, but savePlaylist then rejects it with an
                // ERROR_SAVING broadcast.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancellation that arrived earlier ends the request before any resources are
                // read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // Stored in the field before expanding, so a CANCEL arriving on the main
                        // thread can stop this expander.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.title);
                        if (expander != null)
                        {
                            String[] mediaFiles = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expandedPlaylist = expander.expand(mediaFiles,
                                    titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // A cancelled expansion is reported as CANCELLED_EXPANDING even if it produced a
                // playlist.
                if (expander != null && expander.isCancelled())
                {
                    // expanding was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before receivers of the broadcast
                    // do.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so receivers get
                    // BROADCAST_PLAYLIST_EXPANDED before any save result.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current; if there is none, savePlaylist broadcasts
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Already handled by onStartCommand() above
            }
        }
    }

    /**
     * Returns the loaded playlist only when it is fresh; otherwise it returns null and leaves the
     * reason in status (STALE, NOT_FOUND or ERROR_LOADING). A cancelled load also returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age does not include the time spent
                // reading the file.
                long currentTimeMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // For example, with the one-day limit, a timestamp 90,000,000 ms old gives an
                    // age above 86,400,000 and counts as STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    long ageMilliSecs = currentTimeMilliSecs - loader.timestamp;
                    // a max age of 0 or less means any age is accepted
                    if (maxAgeMilliSecs > 0 &&
                            (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because it is a subclass; a missing file gets its own
                // NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String savePlaylistFilename)
    {
        boolean saveError = false;
        // A null playlist or a null or empty filename skips saving and falls through to the error
        // broadcast.
        if (playlistToSave != null && savePlaylistFilename != null && !"".equals(savePlaylistFilename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so onDestroy, which sees status SAVING, leaves
            // this save alone.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null)
            {
                try
                {
                    // SAVED and its broadcast come only if save returns normally; an IOException
                    // skips both.
                    loader.save(this, savePlaylistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    // Saved

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, savePlaylistFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    saveError = true;
                }
            }
            else
                return;
        }
        else
            saveError = true;

        // Only a rejected argument or an IOException gets here; a save that ran normally has
        // already broadcast its result.
        if (saveError)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistFilename, null);
        }
    }

    /**
     * Receivers read EXTRA_STATUS to tell which step failed; the filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Checks the saved status
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Falls back to UNKNOWN when nothing has been stored yet, for example before the service
        // has ever run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYING_STATUS))
        {
            final String statusStr = prefs.getString(
                    PREF_PLAYING_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Treats an expansion as loading too, because both steps produce the playlist that is about to
     * be used.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Groups saving with expanding, since an expansion may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field serves broadcasts from this instance, while the preference serves the static
     * readers in other components.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYING_STATUS, newStatus.name());
                // commit writes synchronously, so the new status is stored by the time setStatus
                // returns and is visible to readStatus.
                editor.commit();
            }
        }
    }

    /**
     * Gets the current Playlist
     * @return The current Playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets other classes install a playlist for later EXPAND or SAVE requests without loading it
     * from a file.
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
    {
        Radio215561_PlaylistManager.currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Creates an Intent for loading a Playlist. For use with startService()
     * @param c The current Context
     * @param filename The filename of the Playlist we are loading
     * @return The created Intent with appropriate Action, Filename and Max Age parameters
     */
    static Intent createLoadIntent(Context c, String filename)
    {
        Intent intent = new Intent(Radio215561_PlaylistManager.ACTION_LOAD, null, c,
                Radio215561_PlaylistManager.class);
        intent.putExtra(Radio215561_PlaylistManager.EXTRA_FILENAME, filename);
        // An age limit of 0 disables the staleness check in loadPlaylist, so a playlist file of
        // any age loads.
        intent.putExtra(Radio215561_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }

    /**
     * @return the action prefix String
     */
    public static String getActionPrefix()
    {
        // Callers can use this prefix to match the action and broadcast strings that this class
        // builds from it.
        return ACTION_PREFIX;
    }

}
