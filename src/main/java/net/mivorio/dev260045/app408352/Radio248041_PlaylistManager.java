/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and a PlaylistStatus is persisted in private
 * shared preferences so that other components can poll it through the static helpers. Loading
 * reads a file through Playlist.PlaylistLoader, checks its age, builds a Playlist and hands it to
 * AudioService. Expanding builds a new playlist from the current one plus four string-array
 * resources, and saving writes the current playlist. The static currentPlaylist is shared by all
 * requests, and ACTION_CANCEL is caught early in onStartCommand so it can interrupt work already
 * running.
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

public class Radio248041_PlaylistManager extends IntentService
{
    public static final String ACTION_LOAD = "net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLIS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.ERROR";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; used only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (24L * 60L * 60L * 1000L);
    private static final String PREFS_NAME= "net.mivorio.dev260045.app408352.Radio248041.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static so it outlives each service instance; set after a successful load or expand or
     * through setCurrentPlaylist, and read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and all of them touch these fields.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Once ACTION_CANCEL sets this it stays true for the rest of this instance, so load and expand
     * requests handled afterwards by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    public Radio248041_PlaylistManager()
    {
        super("Radio248041_PlaylistManager");
        // UNKNOWN is held only in memory here; nothing is written to preferences until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 switches the age check in loadPlaylist off, so a saved file is accepted
     * however old its timestamp is.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Radio248041_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
     * lack the Radio248041 segment.
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.";
    }

    /**
     * Returns null when cancelled, failed, stale, not found or on an I/O error. After cancel the
     * status is left unchanged, normally LOADING; after failure it is set to ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader)
        {
            try
            {
                // The clock is read before the file is read, so the time spent reading does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                // A cancelled read returns null without changing the status; onHandleIntent then
                // sees the loader's cancelled state and reports CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    if (playlistLoader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = now - playlistLoader.timestamp;
                // With maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is 90,000,000, so
                // the playlist is STALE. A timestamp in the future gives a negative age and is
                // also stale. A maxAgeMillis of zero or less skips the check.
                if ((maxAgeMillis) > 0 && ((age < 0) || (age > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent stores currentPlaylist and
                // sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it reflects the last request handled by any
     * instance; it returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains(STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every error broadcast carries the current status name, so receivers can tell which step
     * failed. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio248041_PlaylistManager.EXTRA_STATUS, status.name());
        if (null != filename)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio248041_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // An empty or null filename or a null playlist is reported as ERROR_SAVING with an error
        // broadcast, and no file is touched.
        if ( (null == playlist) || (null == filename) || ( "".equals(filename)) )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field so that onDestroy can see it; onDestroy leaves the loader
        // alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (null == playlistLoader)
        {
            return;
        }

        try
        {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Radio248041_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Persisted so that other components can query the status
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != settings)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor)
            {
                editor.putString(STATUS_KEY, status.name());
                // commit() writes synchronously, so a readStatus call from another component right
                // after this sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ( (PlaylistStatus.LOADING == status)  ||
                 (PlaylistStatus.EXPANDING == status) );
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ( (PlaylistStatus.SAVING == status)  ||
                 (PlaylistStatus.EXPANDING == status) );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before
        // onHandleIntent runs, which onCreate ensures.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is cancelled by setting its state directly,
        // except during a save, so that a write in progress is not cut off.
        if ( (status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                ( (playlistLoader.isPending() || playlistLoader.isRunning())) )
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ( (playlistExpander != null) &&
             (playlistExpander.isPending() || playlistExpander.isRunning()) )
        {
            // An expander still in progress is cancelled so that onHandleIntent reports
            // CANCELLED_EXPANDING instead of a result.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so pollers see LOADING even
                // for a request that is about to be rejected.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                                            EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLIS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if ( (null == filename) || ( "".equals(filename)) )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation can come from the flag, from the loader's state set by
                // onStartCommand or onDestroy, or from a cancelled expander left in the field by
                // an earlier expand request.
                if ( cancelled ||
                     ( (null != playlistLoader) && (playlistLoader.isCancelled() ) ) ||
                     ( (playlistExpander != null) && (playlistExpander.isCancelled() ) ))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (null != playlist)
                {
                    if (null != playlist)
                    {
                        Intent outputIntent = new Intent();
                        outputIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the new one.
                        Radio248041_PlaylistManager.currentPlaylist = playlist;
                        outputIntent.putExtra(Radio248041_PlaylistManager.EXTRA_FILENAME, filename);
                        outputIntent.putExtra(Radio248041_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(outputIntent);
                    }
                }
                else
                {
                    Intent outputIntent = new Intent();
                    outputIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    outputIntent.putExtra(Radio248041_PlaylistManager.EXTRA_STATUS, status.name());
                    outputIntent.putExtra(Radio248041_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(outputIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion always starts from the playlist that is current when this request is
                // handled; with none, the request ends as ERROR_EXPANDING with a null playlist id.
                Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId = null;
                if (null != sourcePlaylist)
                {
                    sourcePlaylistId = sourcePlaylist.id;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // yields 0, which is passed straight to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // The save runs only when the extra is true and the filename is not empty. A
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this request started ends it here, before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (null != sourcePlaylist)
                    {
                        Resources resources = getResources();
                        if (null != resources)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                                             sourcePlaylist.name);
                            if (null != playlistExpander)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                           .getPlaylist();
                            }
                        }
                    }

                    // onStartCommand or onDestroy may cancel the expander from the main thread
                    // while expand runs, so the result is thrown away if that happened.
                    if ( ( (null != playlistExpander) && (playlistExpander.isCancelled() ) ))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }

                    if (null != playlist)
                    {
                        // AudioService receives the expanded playlist before the expanded
                        // broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Given the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }

                    if (null != playlist)
                    {
                        Intent outputIntent = new Intent();
                        outputIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist means a later ACTION_SAVE or ACTION_EXPAND
                        // works on the expanded playlist, not the source.
                        Radio248041_PlaylistManager.currentPlaylist = playlist;
                        outputIntent.putExtra(Radio248041_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(outputIntent);
                    }

                    if (savePlaylistAfterExpanding)
                    {
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // The playlist saved is whatever is current when this request is handled; if that
                // is null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy and its own cancellation of
                // active work.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a cancel intent also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
