/*
 * Runs playlist load, expand and save requests one at a time on a background worker, each chosen
 * by an intent action built from the shared action prefix. Each request records its progress
 * through setStatus, which copies it into private shared preferences, so the static getStatus,
 * isLoading, isSaving and isExpanding queries work from any context without a service instance.
 * Results go out as local broadcasts: loaded, not-loaded, expanded or saved events, or an error
 * event that carries the status name. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save requests read, so a load or setCurrentPlaylist must come
 * first.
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

public class Radio78950_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so receivers must match the joined string.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app408352.Radio78950.PlaylistManager.";
    }

    /**
     * Static so it outlives one service instance; replaced only after a successful load or expand,
     * and read by expand and save requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy and broadcastError may read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent in onStartCommand; onHandleIntent checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save so onStartCommand and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Reads the value last committed by setStatus from the same preference file, falling back to
     * UNKNOWN when the key is absent; a stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper uiContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = uiContext.getSharedPreferences("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isLoading(ContextWrapper uiContext) {
        PlaylistStatus status = getStatus(uiContext);
        // EXPANDING counts as both loading and saving, so an expand request shows as busy on
        // either query.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper uiContext) {
        PlaylistStatus status = getStatus(uiContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper uiContext) {
        PlaylistStatus status = getStatus(uiContext);
        return (status == PlaylistStatus.EXPANDING);
    }

    public Radio78950_PlaylistManager() {
        super("Radio78950_PlaylistManager");
    }

    /**
     * The max age extra is 0, which loadPlaylist treats as no age limit, so a load from this
     * intent accepts a file of any age; without the extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio78950_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left alone so the write can finish; otherwise a pending or
        // running load is marked cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (("" + getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is committed before the filename check, so an empty request still passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int product fits in int range
                // before widening to long.
                long maxAgeMilliseconds = intent.getLongExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING through the error broadcast rather than the not-loaded
                // broadcast.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on success, so a failed load keeps the previous playlist
                        // available for expand and save.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null result without cancellation carries the status loadPlaylist left,
                    // such as NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why nothing
                    // loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (("" + getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist during expansion.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = playlist.id;
                // Each resource ID defaults to 0 when the extra is absent, and getStringArray(0)
                // throws Resources.NotFoundException, so callers must supply all four arrays.
                int filesResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", 0);
                int trackNamesResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", 0);
                int trackDescriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this test; savePlaylist then rejects null and empty names
                // and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    if (intent.getBooleanExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so a cancel arriving on another
                        // thread can reach it while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] trackNames = res.getStringArray(trackNamesResId);
                            String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expandedPlaylist = playlistExpander.expand(files, trackNames, trackDescriptions, trackTypes).toPlaylist();
                        }
                    }
                } else {
                    expandedPlaylist = null;
                }
                // A cancel arriving mid-expansion still discards the result and reports
                // CANCELLED_EXPANDING with the id the playlist had before expansion.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service hears of the expanded playlist before the broadcast goes
                    // out and before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    // The save runs after the expanded broadcast, so receivers see the expanded
                    // event first, then a saved or error event.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (("" + getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVING is committed first so onDestroy, which checks this status, leaves the
                // loader running.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if (("" + getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent runs requests one at a time and
        // would reach this intent only after the running request ends.
        if (intent != null && ("" + getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when loading succeeds and the file is fresh enough; every other path
     * returns null after recording why in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return result;
        try {
            // Taken before loading, so time spent reading the file does not add to the playlist's
            // age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                //Do nothing. The user cancelled loading,
                //or an error occurred.
                if (playlistLoader.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                long playlistAge = now - playlistLoader.timestamp;
                // A max age of 0 or less skips the check; otherwise the age must lie in 0..max.
                // With max 86,400,000 and a timestamp 90,000,000 ms old the result is STALE, and a
                // future timestamp gives a negative age, also STALE.
                if (maxAgeMilliseconds <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMilliseconds) {
                    result = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException x1) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException x2) {
            x2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * On success sends the saved broadcast and returns early; a null playlist, a null or empty
     * filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field with a loader for this save lets onStartCommand reach it, while
            // onDestroy leaves it alone because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference copy together; commit writes synchronously, so a
     * getStatus call right after returns the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so callers set the status before calling; filename and
        // id are added only when non-null.
        broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other code seed the playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
