/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, recording each
 * step as a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through the static status helpers. Outcomes go out as local broadcasts (loaded, not
 * loaded, expanded, saved, error) carrying filename, playlist id or status extras. The static
 * currentPlaylist is shared state: a successful LOAD sets it, EXPAND reads it and replaces it with
 * the expanded result, and SAVE writes it, so EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread, which sets
 * flags that the worker checks after loading or before expanding.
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

public class Radio78965_PlaylistManager extends IntentService
{
    /**
     * Every ACTION_ constant starts with this prefix, which getActionPrefix and getPrefix return.
     */
    private final static String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.";
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private final static String EXTRA_PREFIX = "net.mivorio.dev260045.app408352.PlaylistManager.extra.";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private final static String BROADCAST_PREFIX = "net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.broadcast.";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The status is persisted in this preferences file under STATUS_KEY, so any ContextWrapper can
     * read it, even when no instance of this service is running.
     */
    private final static String PREFS_NAME = "net.mivorio.dev260045.app408352.Radio78965.PlaylistManager";
    private final static String STATUS_KEY = "STATUS";

    /**
     * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent, so
     * every send on the worker thread finds it set.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The loader, expander, status and cancelled fields are volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is visible to the static accessors used
     * by other classes.
     */
    private static Playlist currentPlaylist;


    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    static String getPrefix() { return getActionPrefix(); }
    static void setPending(Playlist playlist) { setCurrentPlaylist(playlist); }
    static Playlist takeLoaded() { return getCurrentPlaylist(); }

    public Radio78965_PlaylistManager()
    {
        super("Radio78965_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it answers correctly from
     * outside the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise the stored string goes
     * through PlaylistStatus.valueOf, so it must be the name of one of the enum constants, as
     * setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus rval = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY))
            rval = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return rval;
    }

    /**
     * The field is updated first for broadcastError, then commit writes synchronously, so a
     * getStatus call made after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the data is missing, stale, unreadable, cancelled or failed. Cancelled
     * reads leave the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist rval = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The reference time is taken before the read. For example, with the default limit
                // of 86,400,000 ms and a timestamp two hours earlier, dataAge is 7,200,000 and the
                // data is FRESH. A timestamp later than timeLoaded gives a negative age, which
                // counts as STALE unless the limit is non-positive.
                final long timeLoaded = System.currentTimeMillis();
                loader.readFrom(this, filename);
                // A cancelled read matches neither branch, so the status stays LOADING, as the
                // caller set it.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    final long dataAge = timeLoaded - loader.timestamp;
                    // A non-positive maximum age accepts data of any age
                    if (maxAgeMilliseconds <= 0 || (dataAge >= 0 && dataAge <= maxAgeMilliseconds))
                    {
                        rval = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent runs its cancellation
                        // check and sets currentPlaylist.
                        AudioService.onPlaylistLoaded(rval);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rval;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a writer for this playlist; onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.writeTo(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction(BROADCAST_PLAYLIST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saved);
                // Returning here skips the shared error path below, which is reached only on bad
                // arguments or an IOException.
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra comes from the instance field, so callers set the error status before
     * broadcasting.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent error = new Intent();
        error.setAction(Radio78965_PlaylistManager.BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(error);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless the status is SAVING, a running or pending loader is marked CANCELLED. A running
        // or pending expander is destroyed in all cases.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.destroy();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, ahead of any intent
            // already queued. The CANCEL intent itself is still queued by super and ignored in
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.destroy();
                }
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent on the worker thread.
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
                // LOADING is recorded before the filename is checked, so a missing filename moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit defaults to 24 h, which is 86,400,000 ms.
                // createLoadIntent passes 0, which accepts data of any age.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A cancellation seen after the load wins even when a playlist was read. The
                // intent then ends as CANCELLED_LOADING with an error broadcast, although
                // loadPlaylist may already have notified AudioService.
                if (!(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    }
                    else
                    {
                        final Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared playlist, so it fails with ERROR_EXPANDING if
                // nothing has been loaded or set.
                Playlist from = currentPlaylist;
                if (from == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = from.id;
                Playlist to = null;
                // All four resource ids must be supplied. The default 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename. A null filename passes this
                // check, and savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Only the cancelled flag is checked before expanding. A cancel that arrives
                // during expand is caught by the expander's own cancelled state below.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, from.id);
                    return;
                }
                else
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(from.id, from.title);
                        if (expander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            to = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // The expander is null only when getResources returned null; in that case to is
                // also null, which leads to ERROR_EXPANDING.
                if (expander == null || !expander.isCancelled())
                {
                    if (to != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist switches to
                        // it.
                        AudioService.onPlaylistExpanded(to);
                        if (to != null)
                        {
                            final Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = to;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, to.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        // The save runs after the expanded broadcast, so listeners get EXPANDED
                        // first and then either SAVED or an error for the same playlist.
                        if (save)
                            savePlaylist(to, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself when its arguments are valid. A null
                // currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Builds an explicit LOAD intent for this service with a maximum age of 0, so loadPlaylist
     * accepts the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent i = new Intent(ACTION_LOAD, null, context, Radio78965_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
}
