package net.mivorio.dev260045.app408352;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents run one at a time on a single worker thread in onHandleIntent. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach a load or expand that is already running.
 * Status is kept in shared preferences so the static helpers can read it without a service
 * instance.
 */
public class Radio78973_PlaylistManager extends IntentService
{

    // Fields.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Playlist loading.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * This is static, so it outlives any one service instance for as long as the process lives.
     * LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * This is written on the main thread by onStartCommand and read on the worker thread, so it
     * must stay volatile. Nothing in this class clears it, so it lasts until a new instance is
     * created.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist expansion.
    private volatile Playlist.PlaylistExpander expander;

    // Helper - create Intent to load a playlist.
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78973.PlaylistManager.action.LOAD", null, context,
                Radio78973_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, so files from this
        // helper are never reported STALE. The extra keys use a different prefix from the action
        // names and must match the keys read in onHandleIntent exactly.
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    // Helper - prefix of this service's action names.
    public static String getPrefix()
    {
        // This prefix matches the action and broadcast names only, not the extra keys.
        return "net.mivorio.dev260045.app408352.Radio78973.PlaylistManager.";
    }

    // Loads a playlist from a file.
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Local variables.
        Playlist playlist = null;
        // Begin with a fresh loader instance set as a field for cancellation.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            // Try the load.
            try
            {
                // Mark the beginning of this load.
                long startTime = System.currentTimeMillis();
                // Attempt the load.
                loader.load(this, filename);
                // Ensure the loader was not cancelled and did not fail.
                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    // Check the playlist's age against the maximum age.
                    long age = startTime - loader.timestamp;
                    // Age is measured from the start of this load. For example, with the default
                    // max age of 86400000 and a timestamp two days old, age is 172800000, which is
                    // over the limit, so the result is STALE. A timestamp later than startTime
                    // gives a negative age and also counts as STALE. A maxAge of 0 or less skips
                    // the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        // A stale file yields no playlist, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Load and return the new playlist instance.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Update the audio service's playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                // The playlist file was not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                // The playlist file failed to load.
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // This returns null when the file is stale, missing, unreadable, cancelled or failed.
        return playlist;
    }

    // Reads the playlist status stored in the preferences table.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // Local variables.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Check the preferences table.
        SharedPreferences preferences = contextWrapper
                .getSharedPreferences("net.mivorio.dev260045.app408352.Radio78973.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // constant. Renaming a PlaylistStatus constant therefore breaks reading values saved
            // earlier.
            status = PlaylistStatus
                    .valueOf(preferences.getString("STATUS", status.name()));
        }
        // This is UNKNOWN when no status has ever been stored.
        return status;
    }

    // Broadcasts an error with the current status.
    private void broadcastError(String filename, String playlistId)
    {
        // Local variables.
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app408352.Radio78973.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status is current, so every caller sets the status first.
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
        // Add the filename and/or playlist id if they exist.
        if (filename != null)
        {
            intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // Broadcast the error.
        broadcastManager.sendBroadcast(intent);
    }

    // Sets the current playlist.
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // Saves a playlist to a file.
    private void savePlaylist(Playlist myPlaylist, String filename)
    {
        // Local variables - check that parameters are valid.
        if (myPlaylist == null || filename == null || "".equals(filename))
        {
            // This is an error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null or empty here. A null filename is left out of the error
            // broadcast.
            broadcastError(filename, null);
            return;
        }
        // Update status.
        setStatus(PlaylistStatus.SAVING);
        // Instantiate a new loader.
        loader = new Playlist.PlaylistLoader(myPlaylist);
        if (loader != null)
        {
            // Try to save the playlist.
            try
            {
                // Perform the save.
                loader.save(this, filename);
                // Update status.
                setStatus(PlaylistStatus.SAVED);
                // Broadcast.
                Intent intent = new Intent();
                // This is sent only when save returned without an IOException.
                intent.setAction("net.mivorio.dev260045.app408352.Radio78973.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                // Update status.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Sets the status and writes it to the preferences table.
    private void setStatus(PlaylistStatus status)
    {
        // The volatile field is what onDestroy checks. The preferences copy is what the static is*
        // helpers read.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "net.mivorio.dev260045.app408352.Radio78973.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit() blocks until the write finishes. Every caller runs on the worker
                // thread, not the main thread.
                editor.commit();
            }
        }
    }

    // Returns the current playlist.
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // Returns true if the playlist manager is currently expanding, false if
    // not.
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // This reads the stored status, so it reports the last status even after the service has
        // stopped. If the process died mid-expand, it stays EXPANDING.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlist manager is currently loading/expanding,
    // false if not.
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // Local variables.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlist manager is currently saving/expanding, false
    // if not.
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        // Local variables.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Constructor.
    public Radio78973_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio78973_PlaylistManager");
    }

    // Called on service creation.
    @Override
    public void onCreate()
    {
        // This must be set before any intent is handled, because every broadcast goes through it.
        super.onCreate();
        // Instantiate the broadcast manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    // Called on service destruction.
    @Override
    public void onDestroy()
    {
        // Cancel the loader if it is still busy and not saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            // This is skipped while the status is SAVING, so a running save is not marked
            // cancelled by shutdown.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel the expander if it is still busy.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        // Call super.
        super.onDestroy();
    }

    // Handles all incoming Intents.
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Ensure the Intent is valid.
        if (intent != null)
        {
            // Handle according to the type of action.
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio78973.PlaylistManager.action.LOAD".equals(action))
            {
                // Local variables.
                PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
                Playlist newPlaylist = null;
                // LOADING is set before the filename is checked, so the is* helpers report loading
                // for the whole attempt.
                setStatus(PlaylistStatus.LOADING);
                // Get the file name.
                String filename = intent
                        .getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
                // The default is one day: 1000 * 60 * 60 * 24 = 86400000 ms. It applies only when
                // the extra is absent.
                long maxAge = intent.getLongExtra(
                        "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (1000 * 60 * 60 * 24));
                // Ensure a file name was specified.
                if (filename != null && !"".equals(filename))
                {
                    // Attempt to load the playlist.
                    newPlaylist = loadPlaylist(filename, maxAge);
                    // Abort if this load was cancelled, either by request or
                    // through the loader's or expander's internal state.
                    if (cancelled || (loader != null && loader.isCancelled()) || expander != null
                            && expander.isCancelled())
                    {
                        // Display an error.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation is checked after the load returns. A cancelled expander
                        // left from an earlier EXPAND on this instance also counts.
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null)
                    {
                        // Broadcast the new playlist.
                        if (newPlaylist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent
                                    .setAction("net.mivorio.dev260045.app408352.Radio78973.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Retain this playlist.
                            currentPlaylist = newPlaylist;
                            // Send the file name and playlist id with the
                            // broadcast.
                            loadedIntent.putExtra(
                                    "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
                                    filename);
                            loadedIntent
                                    .putExtra(
                                            "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID",
                                            newPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                        // or still LOADING if the loader failed without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent
                                .setAction("net.mivorio.dev260045.app408352.Radio78973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS",
                                status.name());
                        notLoadedIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    // Display an error.
                    setStatus(errorStatus);
                    // A null or empty filename ends here. A null filename is left out of the
                    // broadcast.
                    broadcastError(filename, null);
                }
            }
            else if ("net.mivorio.dev260045.app408352.Radio78973.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPANDING is set before the playlist is checked, so a missing playlist still
                // passes through EXPANDING before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Local variables.
                Playlist expandedPlaylist = null;
                // The shared playlist is read once here, so the rest of the expansion uses this
                // snapshot even if it is replaced meanwhile.
                Playlist notExpandedPlaylist = currentPlaylist;
                // Ensure the playlist is valid.
                if (notExpandedPlaylist != null)
                {
                    // Keep the original playlist id for any error broadcasts.
                    String clientId = notExpandedPlaylist.id;
                    // Get the resource ids of the arrays used to expand the
                    // playlist, 0 if not given.
                    int filesResId = intent
                            .getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Check if the playlist should be saved after expansion.
                    String filename = intent
                            .getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename does not, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    // Check for a cancellation request.
                    if (cancelled)
                    {
                        // Display an error and send a broadcast.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, notExpandedPlaylist.id);
                        return;
                    }
                    else
                    {
                        // Attempt to expand the playlist.
                        if (notExpandedPlaylist != null)
                        {
                            // Check the resources.
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // Load the resource arrays and expand the
                                // playlist with them.
                                expander = new Playlist.PlaylistExpander(
                                        notExpandedPlaylist.id,
                                        notExpandedPlaylist.name);
                                if (expander != null)
                                {
                                    // All four ids must name existing string arrays.
                                    // getStringArray throws Resources.NotFoundException for the
                                    // default id 0 or an unknown id.
                                    String[] filesArray = resources
                                            .getStringArray(filesResId);
                                    String[] titlesArray = resources
                                            .getStringArray(titlesResId);
                                    String[] descriptionsArray = resources
                                            .getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources
                                            .getStringArray(trackTypesResId);
                                    expandedPlaylist = expander
                                            .expand(filesArray, titlesArray,
                                                    descriptionsArray, trackTypesArray)
                                            .toPlaylist();
                                }
                            }
                        }
                    }
                    // Abort if this expansion was cancelled. Note that we check
                    // the expander explicitly because we need to detect whether
                    // its internal state is cancelled or not.
                    if (expander != null && expander.isCancelled())
                    {
                        // Display an error.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // This also catches a CANCEL that arrived during expand(), not just one
                        // seen before it. clientId is the id of the playlist before expansion.
                        broadcastError(null, clientId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // Update the player status.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast the new playlist.
                        if (expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction("net.mivorio.dev260045.app408352.Radio78973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Retain this playlist.
                            currentPlaylist = expandedPlaylist;
                            // This carries the id of the expanded playlist, which may differ from
                            // clientId.
                            expandedIntent.putExtra(
                                    "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving after the broadcast replaces EXPANDED with SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Display an error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // This is also reached when getResources() returned null.
                        broadcastError(null, clientId);
                    }
                }
                else
                {
                    // Display an error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no playlist, so the error carries no id.
                    broadcastError(null, null);
                }
            }
            else if ("net.mivorio.dev260045.app408352.Radio78973.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again. If there is no current playlist or filename, it
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME"));
            }
            else if ("net.mivorio.dev260045.app408352.Radio78973.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    // Called on service start.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Local variables - ensure the Intent is valid.
        if (intent != null)
        {
            // Handle according to the type of action.
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued. That lets CANCEL stop work
            // the worker is already doing. stopSelf then ends the service, and onDestroy cancels
            // the loader and expander again if they are still busy.
            if ("net.mivorio.dev260045.app408352.Radio78973.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancel the load.
                cancelled = true;
                // Cancel the loader if there is one.
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel the expander if there is one.
                if (expander != null)
                {
                    expander.cancel();
                }
                // Terminate the service.
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

}
