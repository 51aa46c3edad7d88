/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome with a LocalBroadcastManager broadcast. A LOAD reads a file through
 * Playlist.PlaylistLoader, checks its age and publishes the result in the static sharedPlaylist.
 * An EXPAND builds a new playlist from four string-array resources with Playlist.PlaylistExpander
 * and can chain into a save, while a SAVE writes sharedPlaylist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static helpers
 * can query it without a service instance. Cancellation arrives through onStartCommand on the main
 * thread and flags the running loader or expander while the worker is still busy.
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
 * Loads, expands and saves playlists on a worker thread and reports the results
 * through local broadcasts. The current status is also kept in shared preferences.
 */
public class Radio152741_PlaylistManager extends IntentService {

    /**
     * Set from onStartCommand on the main thread and read by the worker; nothing in this class
     * resets it, so once a CANCEL arrives every later LOAD or EXPAND handled by this instance
     * reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value written by setStatus; broadcastError and the not-loaded broadcast read
     * the reason from this field, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance within the process; a successful LOAD or
     * EXPAND sets it, and EXPAND and SAVE take it as their input.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader of the latest load or save; volatile because onStartCommand and onDestroy
     * read it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile for the same reason as loader: the main thread cancels it while the worker runs
     * expand.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Preferences file holding one key, STATUS, whose value is a PlaylistStatus name.
     */
    private static final String PREF_NAME = "net.mivorio.dev260045.app408352.Radio152741.PlaylistManager";

    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio152741.PlaylistManager.";

    public static final String PM_ACTION_PREFIX = ACTION_PREFIX;

    public static final String PM_ACTION_LOAD = PM_ACTION_PREFIX + "action.LOAD";
    public static final String PM_ACTION_EXPAND = PM_ACTION_PREFIX + "action.EXPAND";
    public static final String PM_ACTION_SAVE = PM_ACTION_PREFIX + "action.SAVE";
    public static final String PM_ACTION_CANCEL = PM_ACTION_PREFIX + "action.CANCEL";

    public static final String PM_BROADCAST_PLAYLIST_LOADED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PM_BROADCAST_PLAYLIST_NOT_LOADED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PM_BROADCAST_PLAYLIST_EXPANDED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PM_BROADCAST_PLAYLIST_SAVED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PM_BROADCAST_ERROR = PM_ACTION_PREFIX + "broadcast.ERROR";

    public static final String PM_EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
    public static final String PM_EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PM_EXTRA_STATUS_NAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";
    /**
     * Read as a long; LOAD treats zero or a negative value as no age limit and uses 24 hours when
     * the extra is absent.
     */
    public static final String PM_EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four extras from here on carry int array resource ids, read with getIntExtra, not file
     * names.
     */
    public static final String PM_EXTRA_FILES_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
    public static final String PM_EXTRA_TITLES_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PM_EXTRA_DESCRIPTIONS_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PM_EXTRA_TRACK_TYPES_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PM_EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static String getActionPrefix() {
        return PM_ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; otherwise the stored name goes through
     * PlaylistStatus.valueOf, so it must be a current enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Radio152741_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * Builds a LOAD request with max age 0L, which makes loadPlaylist accept the file whatever its
     * timestamp; the caller still has to pass it to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PM_ACTION_LOAD, null, context, Radio152741_PlaylistManager.class);
        intent.putExtra(PM_EXTRA_FILENAME, filename);
        intent.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so it reflects the latest setStatus of any instance, including a
     * value left from an earlier run of the app.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Shorter aliases that only delegate to the methods above.
     */
    static Playlist getPlaylist() { return getSharedPlaylist(); }
    static void setPlaylist(Playlist playlist) { setSharedPlaylist(playlist); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }

    public Radio152741_PlaylistManager() {
        super("Radio152741_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent, savePlaylist and broadcastError send every result
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL can act
        // while the worker thread is still inside a load or expand.
        if (intent != null) {

            String action = intent.getAction();
            if (PM_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by writing its state field directly; loadPlaylist
                    // checks isCancelled after open, and onHandleIntent checks it again after
                    // loadPlaylist returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy; the CANCEL intent is still
                // passed to super below and reaches onHandleIntent, which does nothing with it.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is the one writing the file, so it is left to finish; under any
        // other status a pending or running loader is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, a pending or running expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PM_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
                // The 86400000 ms default applies only when the extra is absent; createLoadIntent
                // always sets 0L.
                final long maxAge = intent.getLongExtra(PM_EXTRA_MAX_AGE_MILLISECS, 
                    86400000L); // 24 hours

                // A null or empty filename never creates a loader and is reported as
                // ERROR_LOADING.
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Don't overwrite the cancellation status...
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation is checked before the result, so even a playlist that was
                        // read is dropped and the status set in loadPlaylist is replaced with
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Radio152741_PlaylistManager.PM_BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so a receiver that calls
                            // getSharedPlaylist finds the new playlist; the status stays FRESH as
                            // set in loadPlaylist.
                            sharedPlaylist = playlist;
                            loadedIntent.putExtra(Radio152741_PlaylistManager.PM_EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(Radio152741_PlaylistManager.PM_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {

                        // else send not loaded intent...
                        Intent loadIntent = new Intent();
                        // Reached when loadPlaylist returned null without any cancellation.
                        loadIntent.setAction(Radio152741_PlaylistManager.PM_BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set in loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        loadIntent.putExtra(Radio152741_PlaylistManager.PM_EXTRA_STATUS_NAME, status.name());
                        loadIntent.putExtra(Radio152741_PlaylistManager.PM_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (PM_ACTION_EXPAND.equals(action)) {
                // EXPAND works on sharedPlaylist, so a LOAD or setSharedPlaylist must have
                // supplied one; otherwise ERROR_EXPANDING is broadcast with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = sharedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    
                    playlistId = playlist.id;
                    // These ids go straight to Resources.getStringArray, which throws
                    // NotFoundException for an id that names no array, such as the default 0, so
                    // callers must set all four extras.
                    int filesResId = intent.getIntExtra(PM_EXTRA_FILES_FILENAME, 0);
                    int titlesResId = intent.getIntExtra(PM_EXTRA_TITLES_FILENAME, 0);
                    int descriptionsResId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_FILENAME, 0);
                    int trackTypesResId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_FILENAME, 0);
                    String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the filename extra is not the empty string;
                    // savePlaylist then answers a null or empty name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expanded = null;
                    if (!cancelled) {
                        if (playlist != null) {

                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before expanding so that a CANCEL or
                                // onDestroy on the main thread can cancel it mid-expansion.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The four arrays are passed to expand in this order, and its
                                    // result is converted to a Playlist.
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                                }
                            }
                        }
                    } else {
                        // A cancel that arrived before expansion started skips the resources
                        // entirely and returns.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // Don't overwrite cancellation status
                    if (expander != null && expander.isCancelled()) {
                        // Checked before the result so an expansion cancelled part-way is reported
                        // as cancelled even if expand still returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // Status and AudioService are updated before sharedPlaylist is replaced
                        // and the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandingIntent = new Intent();
                            expandingIntent.setAction(Radio152741_PlaylistManager.PM_BROADCAST_PLAYLIST_EXPANDED);
                            expandingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expanded;
                            expandingIntent.putExtra(Radio152741_PlaylistManager.PM_EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandingIntent);
                        }
                        // Saving runs synchronously on this worker thread, so the status moves on
                        // to SAVING and then SAVED or ERROR_SAVING, and the SAVED broadcast
                        // follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (PM_ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (PM_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when open succeeds, the loader is neither cancelled nor superseded
     * and the age is within the limit; other paths return null with the reason in status, except a
     * cancelled loader, which leaves LOADING for onHandleIntent to overwrite.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timeSinceLoadedMillis = 0L;
                // Taken before open, so the time spent opening the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // Nothing more to do if cancelled or superseded
                if (!loader.isCancelled() && !loader.isSuperseded()) {
                    // With maxAgeMillis 86400000 and a timestamp two hours back, the age is
                    // 7200000, within the limit, so the file is read and marked FRESH; a timestamp
                    // later than now gives a negative age, which is STALE unless maxAgeMillis is
                    // zero or less.
                    timeSinceLoadedMillis = now - loader.timestamp;
                    if (maxAgeMillis <= 0
                            || (timeSinceLoadedMillis >= 0 && timeSinceLoadedMillis <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent publishes it in
                        // sharedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isSuperseded()) {
                    // A superseded loader is reported as a load error, not as a cancellation.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other read failures so the not-loaded
                // broadcast can carry NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reuses the loader field, so while status is SAVING onDestroy leaves this loader running;
     * every failure, including bad arguments, falls through to ERROR_SAVING and an error broadcast
     * naming the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {

                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(Radio152741_PlaylistManager.PM_BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(Radio152741_PlaylistManager.PM_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Returning here keeps the success path from reaching the error status below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status_) {
        // The field is set first so broadcasts on this thread see it; commit then writes the
        // preferences file before returning, on the worker thread that calls setStatus.
        status = status_;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status_.name());
                editor.commit();
            }
        }
    }

    /**
     * The reported cause is the status field, so callers set it first; filename and playlist id
     * are attached only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Radio152741_PlaylistManager.PM_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Radio152741_PlaylistManager.PM_EXTRA_STATUS_NAME, status.name());
        if (filename != null) {
            errorIntent.putExtra(Radio152741_PlaylistManager.PM_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Radio152741_PlaylistManager.PM_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
