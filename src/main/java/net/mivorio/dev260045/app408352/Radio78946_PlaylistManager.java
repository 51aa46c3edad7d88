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
 * IntentService, so load, expand and save requests run one at a time on a single worker thread.
 * The last status is also saved in shared preferences, so other components can query it through
 * readStatus() without binding. Results go out as local broadcasts.
 */
public class Radio78946_PlaylistManager extends IntentService
{
    /**
     * The action prefix contains "Radio78946." and the extra prefix does not. Receivers match on
     * these exact strings, so changing either prefix breaks them.
     */
    private static final String ACTION_BASE = "net.mivorio.dev260045.app408352.Radio78946.PlaylistManager.";
    private static final String EXTRA_BASE = "net.mivorio.dev260045.app408352.PlaylistManager.extra.";

    public static String getActionPrefix()
    {
        return ACTION_BASE;
    }

    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE   = ACTION_BASE + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    public static final String EXTRA_FILENAME          = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID      = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID     = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /**
     * Broadcast names share the action prefix, so getActionPrefix() also covers them.
     */
    public static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    private static final String SHARED_PREFS_KEY = "net.mivorio.dev260045.app408352.Radio78946.PlaylistManager";
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcaster = null;


    /**
     * Factory method, builds an intent to load the playlist in the specified file.
     *
     * @param context      Context for the intent.
     * @param filename     Name of the file from which to load the playlist.
     * @return The load intent.
     */
    static Intent buildLoadIntent(final Context context,
                                  final String filename)
    {
        final Intent i = new Intent(Radio78946_PlaylistManager.ACTION_LOAD, null, context,
                                    Radio78946_PlaylistManager.class);
        i.putExtra(Radio78946_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist(), so the file is read
        // however old it is. The 24-hour default in onHandleIntent() applies only when this extra
        // is absent.
        i.putExtra(Radio78946_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return i;
    }

    /**
     * Create a new PlaylistManager.
     */
    public Radio78946_PlaylistManager()
    {
        super("Radio78946_PlaylistManager");
    }

    /**
     * This is the PlaylistManager's current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand() and read on the worker thread, hence volatile.
     * Nothing here resets it, so once set it stays true for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * These are the loader and expander instances that do the
     * work on behalf of the PlaylistManager.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Reads the last saved status of the PlaylistManager from the shared preferences.
     *
     * @return The saved status, or UNKNOWN if none was saved.
     */
    static PlaylistStatus readStatus(final ContextWrapper w)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            w.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
            // The status is stored by enum name. Renaming a PlaylistStatus constant makes
            // valueOf() throw IllegalArgumentException on a previously stored value.
            status = PlaylistStatus.valueOf(prefs.getString(
                PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper w)
    {
        final PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper w)
    {
        final PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.LOADING ||
             status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper w)
    {
        final PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.SAVING ||
             status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the current playlist.  If there is no current playlist
     * it will return null.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Called when the PlaylistManager is first created.  Gets the local
     * broadcast manager used to send results.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the PlaylistManager is being destroyed.  Tells a running
     * loader or expander to stop and then calls the super-class method.
     */
    @Override
    public void onDestroy()
    {
        // If we were in the middle of saving a playlist, we must not interrupt the save.
        // Other than that case, though, if we had started a thread to load or expand a playlist,
        // notify that thread that it must stop.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled even while saving; only the loader is spared, because
        // savePlaylist() reuses the loader field for the save.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private void setStatus(final PlaylistStatus newStatus)
    {
        // The field is updated first because broadcastError() reads it. commit() writes
        // synchronously, so readStatus() elsewhere sees the new value once this returns.
        status = newStatus;
        final SharedPreferences prefs =
            getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Loads a playlist from the specified file.
     *
     * @param filename         Input filename.
     * @param maxAgeMillis     Maximum age (in milliseconds) of the file.  If
     *                         the file is older than the maximum age this method
     *                         doesn't bother trying to load the playlist.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis)
    {
        // Kept in a field so onStartCommand() and onDestroy() can cancel a load in progress.
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            Playlist playlist = null;
            try {
                // Taken before open(), so the time spent opening is not counted in the file's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled during open(), null is returned and status stays
                // LOADING.
                if (!loader.isCancelled() && !loader.isStopped()) {
                    // Example: with a max age of 86,400,000 (24 h), a timestamp 90,000,000 ms old
                    // gives STALE and no playlist. A timestamp in the future gives a negative age,
                    // which is also STALE. A max age of 0 or less always reads the file.
                    final long fileAge = now - loader.timestamp;
                    if (maxAgeMillis > 0 &&
                        (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent() replaces currentPlaylist or
                        // broadcasts, and even if the load is afterwards treated as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isStopped()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    /**
     * Sends a broadcast to indicate there was some sort of error (loading, expanding, saving...).
     *
     * @param filename     If the current status pertains to a filename, this is the filename to
     *                     report in the broadcast.
     * @param playlistId   If the current status pertains to a playlist ID, this is the playlist ID
     *                     to report in the broadcast.
     */
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        // Reports the status field as it stands, so callers must call setStatus() first.
        final Intent intent = new Intent();
        intent.setAction(Radio78946_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Always send the current status with the broadcast
        intent.putExtra(Radio78946_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(Radio78946_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio78946_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the specified playlist in the specified file.
     * If the save is successful, it sets status to SAVED and broadcasts
     * that the playlist was saved; if the save fails, it sets status to
     * ERROR_SAVING and broadcasts an error.
     *
     * @param playlist     The playlist to save.
     * @param filename     Output filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while status is SAVING is what stops onDestroy() from
            // cancelling the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(Radio78946_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Only success returns here; an IOException falls through to ERROR_SAVING below.
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Hook method called when onStartCommand() is called for this PlaylistManager.
     * This implementation checks if it received the ACTION_CANCEL action in the
     * passed intent.  If so, it notifies the loader and/or expander (if they exist)
     * that they should stop and stops the service.  Then it calls the superclass' method.
     *
     * @param intent     The starting intent.
     * @param flags      Value of flags from onStartCommand().
     * @param startId    Value of startId from onStartCommand().
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId)
    {
        // Runs on the main thread as soon as the intent arrives. onHandleIntent() would only see a
        // cancel after the current job finished, so cancellation must happen here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy(), which cancels again. The intent is still passed
                // to super and is queued, where onHandleIntent() ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Hook method.  This is the starting point for a background thread that
     * handles PlaylistManager actions (load, expand, save).
     *
     * @param intent     The intent describing how to handle the action.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // ACTION_LOAD loads a playlist from a file.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio78946_PlaylistManager.EXTRA_FILENAME);
                // Default of 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(Radio78946_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
                // Filename has to be something or we can't read the saved playlist.
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // If loading was cancelled, do not try to use the playlist.
                    if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio78946_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only on a successful load; otherwise the previous
                                // playlist stays current.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The status sent here is NOT_FOUND, STALE or ERROR_LOADING.
                            final Intent intn = new Intent();
                            intn.setAction(Radio78946_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            intn.addCategory(Intent.CATEGORY_DEFAULT);
                            intn.putExtra(EXTRA_STATUS, status.name());
                            intn.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intn);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // There must be a current playlist, or there is nothing to expand.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Snapshot of the static playlist, so a concurrent setCurrentPlaylist() does not
                // change what gets expanded.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    // All four ids must name string-array resources. The default 0 makes
                    // getStringArray() throw Resources.NotFoundException, which is not caught
                    // here.
                    final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; a save with it then ends in
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename); // can't save if no filename!
                    if (save) {
                        save = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Cancelled before the expansion started?
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in a field before expanding, so a cancel request can reach it
                            // through cancel().
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(trackTypesResId);
                                playlist = expander.expand(files, titles, descriptions, types).getPlaylist();
                            }
                        }
                    }
                    // If the expansion was cancelled, discard the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio78946_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before saving, so a later ACTION_SAVE writes the
                                // expanded playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast and leaves status at
                            // SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Ignore (we handle this in onStartCommand()!).
            }
        }
    }
}
