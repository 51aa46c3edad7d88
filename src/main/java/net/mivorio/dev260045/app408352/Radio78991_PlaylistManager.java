/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to the app through local broadcasts. A load reads a stored playlist and, if
 * it is fresh enough, keeps it in the static lastLoadedPlaylist. An expand builds a fuller
 * playlist from that kept one plus four string-array resources and can save it right after. A save
 * writes the kept playlist to a file. Every step records a PlaylistStatus both in the status field
 * and in SharedPreferences, so other components can poll progress through readStatus. A cancel
 * request is acted on as soon as it arrives, not when its turn in the queue comes.
 */
package net.mivorio.dev260045.app408352;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app408352.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app408352.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio78991_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.action.LOAD";

    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast intent actions for communication back to calling activity.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Intent extra keys.
     */

    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Each of the four resource-id extras must name a real string-array resource for an expand to
     * work. A missing extra defaults to id 0.
     */
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Gives the maximum accepted age of a stored playlist for a load. A value of 0 or less turns
     * off the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS";

    /**
     * Worked out as 24 × 60 × 60 × 1000 = 86,400,000 ms. It is used when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_EXPIRY_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours

    // The last loaded or expanded playlist, shared across service instances.
    private static Playlist lastLoadedPlaylist = null;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio78991_PlaylistManager() {
        super("Radio78991_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress. The save reuses the loader field,
        // and cancelling it would cut the write short.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isStarted() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancellation is handled here because onHandleIntent runs queued intents one after
            // another. A cancel placed in that queue would only be seen after the running load or
            // expand had finished. Marking the loader and expander cancelled lets the running work
            // stop early. The cancel intent still goes to super below, so it is also queued, and
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the default, a stored playlist older than 24 hours is reported as stale.
                final long expiryTime =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRY_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, expiryTime);

                // Cancellation is checked before the null check, so a cancelled load reports
                // CANCELLED_LOADING through the error broadcast rather than a not-loaded result.
                if (this.cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {

                    // Broadcast intent to tell calling activity playlist was loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is stored before the broadcast is sent, so a receiver that
                    // calls getLastLoadedPlaylist on receipt sees the new playlist.
                    lastLoadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // An expand needs a previous successful load, or an earlier expand, to have set
                // lastLoadedPlaylist.
                final Playlist playlist = lastLoadedPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save after expanding needs the flag set and a filename other than "". A null
                // filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                if (this.cancelled || playlist == null) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is kept in a field so that onStartCommand and onDestroy can
                        // cancel it while expand is running.
                        expander = new PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);


                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // A cancelled expander takes priority, so any partial result is dropped rather
                // than stored or broadcast.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. lastLoadedPlaylist is
                        // replaced with the expanded one only after this call.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            lastLoadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens only after the expanded playlist has been broadcast and
                        // stored. A save failure therefore sends an error broadcast after the
                        // expanded broadcast, without undoing the expanded result.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist was loaded or expanded last. If there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(lastLoadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore here - handled in onStartCommand() 
            }
        }
    }

    /**
     * Returns the stored playlist only when it loaded without failure or cancellation and passed
     * the age check. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long expiryTime) {
        loader = new PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The current time is taken before loading, so a slow load does not add to the
                // age. Example: with expiryTime 86,400,000 and a timestamp taken 90,000,000 ms
                // before now, age exceeds expiryTime, so the status is STALE and null is returned.
                // A timestamp later than now gives a negative age and is also treated as stale.
                // With expiryTime 0, no age is rejected.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    if (expiryTime > 0 && (age < 0 || age > expiryTime)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The stored playlist is fresh enough to use
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about a fresh playlist here, before onHandleIntent
                        // stores it in lastLoadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Succeeds only when there is a playlist and a non-empty filename and the write does not throw
     * an IOException. Success ends with SAVED and a saved broadcast. Every other path falls
     * through to ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left over from a load, so onDestroy's cancel check then applies
            // to this save loader.
            loader = new PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private static final String PREFS_NAME = "net.mivorio.dev260045.app408352.Radio78991.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The field and the preference are updated together. The field feeds the status extra in
     * broadcasts from this instance, and the preference serves readStatus callers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so once this returns, a readStatus call from
                // another component already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status name so the receiver can tell which step failed or was
     * cancelled. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Also counts EXPANDING as loading, so callers treat an expand the same as a load that is
     * still in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Also counts EXPANDING as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been written yet to the shared preferences file.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getLastLoadedPlaylist() {
        return lastLoadedPlaylist;
    }

    static void setLastLoadedPlaylist(Playlist lastLoadedPlaylist) {
        Radio78991_PlaylistManager.lastLoadedPlaylist = lastLoadedPlaylist;
    }

    /**
     * These are aliases that simply call the methods above.
     */
    static Playlist getPlaylist() { return getLastLoadedPlaylist(); }
    static void setPlaylist(Playlist playlist) { setLastLoadedPlaylist(playlist); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    static Intent createLoadIntent(Context context, String filename) { return buildLoadIntent(context, filename); }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio78991_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a stored playlist is accepted
        // whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
