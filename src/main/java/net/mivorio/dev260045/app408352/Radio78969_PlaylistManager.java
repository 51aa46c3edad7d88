/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by
 * intent actions, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * LOAD to loadPlaylist and a Playlist.PlaylistLoader, EXPAND to a Playlist.PlaylistExpander fed
 * from string-array resources, and SAVE to savePlaylist. The last loaded or expanded playlist
 * lives in a static field that outlives the service and is shared through the static accessors.
 * Each step records its PlaylistStatus in a private SharedPreferences file, which the static
 * status queries read back. A CANCEL intent is caught in onStartCommand on the main thread and
 * flags the running loader and expander.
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
 * Queued intents are handled one at a time on a single worker thread, so LOAD, EXPAND and SAVE
 * never overlap within one instance; the volatile fields are also touched from the main thread by
 * onStartCommand and onDestroy.
 */
public class Radio78969_PlaylistManager extends IntentService {
    
    /**
     * Also names the SharedPreferences file holding the status, and prefixes every broadcast
     * action, for example ACTION_PREFIX + ".broadcast.ERROR".
     */
    final static String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio78969.PlaylistManager";

    //actions
    final static String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    final static String ACTION_EXPAND = ACTION_PREFIX +  ".action.EXPAND";
    final static String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    /**
     * Intercepted in onStartCommand; its queued copy does nothing in onHandleIntent.
     */
    final static String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    //extras
    final static String EXTRA_PREFIX = "net.mivorio.dev260045.app408352";
    //common extras
    final static String EXTRA_FILENAME = EXTRA_PREFIX + ".PlaylistManager.extra.FILENAME";
    //request extras
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A long; when absent onHandleIntent uses one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, and a
     * value of 0 or less turns the staleness check off.
     */
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three ids are read with getIntExtra, so a missing extra arrives as 0 and
     * is handed to getStringArray as is.
     */
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Forced to false when the FILENAME extra is the empty string.
     */
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //response extras
    final static String EXTRA_STATUS = EXTRA_PREFIX + ".PlaylistManager.extra.STATUS";


    //instance vars
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a CANCEL in onStartCommand and never reset, so it stays set for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so it survives between service instances; written after a successful load or expand
     * and by setCurrentPlaylist, read as the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work running
     * on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast goes through
     * it.
     */
    private LocalBroadcastManager broadcastManager;


    public Radio78969_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Radio78969_PlaylistManager");
    }
    
    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 disables the staleness
     * check, so a saved file of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio78969_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Includes the trailing dot, so appending "broadcast.PLAYLIST_LOADED" yields the same action
     * strings built below.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static String getPrefix() { return getActionPrefix(); }
    static Intent getLoadIntent(final Context context, final String fileName) { return createLoadIntent(context, fileName); }

    /**
     * Returns null on every failure. On cancel the status is left as the caller set it; a loader
     * error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillisecs) {
        // A fresh loader replaces the field on each call, so a later cancel targets this load and
        // not an earlier one.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from the start of this load.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFileName);
                // A cancelled loader returns null without touching the status; onHandleIntent then
                // sees isCancelled and sets CANCELLED_LOADING.
                if(playlistLoader.isCancelled() || playlistLoader.isError()) {
                    if(!playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long age = now - playlistLoader.timestamp;
                // Example: max age 86,400,000 and a file timestamp 90,000,000 ms before now gives
                // age 90,000,000 > max, so STALE; a timestamp after now gives a negative age and
                // is stale too.
                if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller stores the playlist as currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status persisted by setStatus, UNKNOWN if none was ever written; a stored name
     * matching no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper
                .getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels only work still pending or running; a loader is left alone while the status is
     * SAVING, since savePlaylist reuses the playlistLoader field for saving.
     */
    @Override
    public void onDestroy() {
        //Note: it is not possible to cancel the store playlist action, once the process starts .
        if(status != PlaylistStatus.SAVING && playlistLoader != null
         && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The loader is cancelled by setting its state directly, as in onStartCommand.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the file name check, so an empty name goes LOADING then
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Radio78969_PlaylistManager.EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always puts 0.
                final long maxAgeMillisecs = intent.getLongExtra(Radio78969_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if(fileName  == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked first, so a playlist that finished loading just
                    // before a CANCEL is discarded and CANCELLED_LOADING is reported.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                     || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if(playlist != null) {
                        if (playlist != null) {
                            final Intent loaded = new Intent();
                            loaded.setAction(Radio78969_PlaylistManager.ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // already see the new playlist.
                            currentPlaylist = playlist;
                            loaded.putExtra(Radio78969_PlaylistManager.EXTRA_FILENAME, fileName);
                            loaded.putExtra(Radio78969_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    } else {
                        final Intent loaded = new Intent();
                        loaded.setAction(Radio78969_PlaylistManager.ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries why loading failed, for example STALE, NOT_FOUND or
                        // ERROR_LOADING as set in loadPlaylist.
                        loaded.putExtra(Radio78969_PlaylistManager.EXTRA_STATUS, status.name());
                        loaded.putExtra(Radio78969_PlaylistManager.EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(loaded);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local snapshot of the static field, so a concurrent setCurrentPlaylist cannot
                // swap the source midway.
                final Playlist source = currentPlaylist;
                if(source != null) {
                    final String playlistId = source.playlistId;
                    final int filesResId = intent.getIntExtra(Radio78969_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Radio78969_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Radio78969_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Radio78969_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(Radio78969_PlaylistManager.EXTRA_FILENAME);
                    // An empty name forces false, but a null name with the extra true still
                    // attempts the save, which savePlaylist reports as ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(Radio78969_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.playlistId);
                        return;
                    } else if(source != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Built from the source's id and name; the four arrays are passed in
                            // the order files, titles, descriptions, track types.
                            playlistExpander = new Playlist.PlaylistExpander(source.playlistId, source.name);
                            if (playlistExpander != null) {
                                final String[] filesPathEntries = resources.getStringArray(filesResId);
                                final String[] titlesPathEntries = resources.getStringArray(titlesResId);
                                final String[] descriptionsPathEntries = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesPathEntries = resources.getStringArray(trackTypesResId);
                                // A null result falls through to ERROR_EXPANDING below.
                                playlist = playlistExpander.expand(
                                        filesPathEntries, titlesPathEntries, descriptionsPathEntries, trackTypesPathEntries).getResult();
                            }
                        }

                    }
                    // Cancellation from onStartCommand is checked only after expand has returned.
                    if((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent expanded = new Intent();
                            expanded.setAction(Radio78969_PlaylistManager.ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast and before the optional save, so the
                            // save writes the expanded playlist.
                            currentPlaylist = playlist;
                            expanded.putExtra(Radio78969_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        // Runs on the same worker thread; its SAVING, then SAVED or ERROR_SAVING
                        // status overwrites EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist was loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; a null playlist or a null or empty name ends
                // as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(Radio78969_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //nothing implemented here, it just acts as an interrupt
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as soon as the intent arrives, not when it is dequeued, so it
        // can interrupt the intent currently being handled.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stops the service, which then runs onDestroy.
            stopSelf();
        }
        // Super still queues the CANCEL intent, which reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // Bad input is flagged up front and skips straight to the failure branch.
        boolean savePlaylistError = playlist == null || fileName == null || "".equals(fileName);
        if(!savePlaylistError) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing and replaces the field, while the status
            // SAVING keeps onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                savePlaylistError = false;
                setStatus(PlaylistStatus.SAVED);
                final Intent saved = new Intent();
                saved.setAction(Radio78969_PlaylistManager.ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(Radio78969_PlaylistManager.EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(saved);
            } catch (final IOException e) {
                savePlaylistError = true;
                e.printStackTrace();
            }
        }
        // Reached on bad input or an IOException; the error broadcast carries the file name, which
        // may be null, and no playlist id.
        if(savePlaylistError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Extras are added only when non-null, and STATUS is the status at send time, so callers set
     * the status first.
     */
    private void broadcastError(final String playlistFileName, final String playlistId) {
        final Intent error = new Intent();
        error.setAction(Radio78969_PlaylistManager.ACTION_PREFIX + ".broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(Radio78969_PlaylistManager.EXTRA_STATUS, status.name());
        if(playlistFileName != null) {
            error.putExtra(Radio78969_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        }
        if(playlistId != null) {
            error.putExtra(Radio78969_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * The in-memory field serves broadcasts from this instance; the preference, written with the
     * synchronous commit, serves the static queries from other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Lets other code supply the source for EXPAND and SAVE without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Based on the persisted status, so the answer reflects the last recorded step even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
