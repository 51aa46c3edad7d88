/*
 * Runs playlist work on a background worker thread and reports each outcome to local broadcast
 * receivers. onHandleIntent dispatches on the intent action: LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND builds a larger playlist from four string-array
 * resources through a PlaylistExpander, and SAVE writes the current playlist to a file. The static
 * currentPlaylist passes results between these actions, so EXPAND and SAVE work on whatever the
 * last successful LOAD or EXPAND stored there. Status changes go through setStatus, which also
 * persists them in shared preferences so the static readStatus helpers can report progress to
 * other components. CANCEL is handled in onStartCommand on the main thread, so it can flag and
 * stop work that is already running on the worker thread.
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

public class Radio78983_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file that holds the last status; setStatus writes to it and
     * readStatus reads from it.
     */
    private static final String PREF_NAME = "net.mivorio.dev260045.app408352.Radio78983.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Used only when a LOAD intent lacks the max-age extra; for example, a playlist whose
     * timestamp is 25 hours old would then be judged STALE.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 1 day
    /**
     * A value of 0 makes loadPlaylist accept a file of any age, because it treats every max age of
     * 0 or less as unlimited.
     */
    private static final long NO_MAX_AGE = 0;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * This flag is set by CANCEL and never cleared in this class, so any later LOAD or EXPAND
     * handled by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The action strings compared in this class are literals that begin with this prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app408352.Radio78983.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored text is not the name of a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                String name = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The static playlist is not synchronized; the worker thread replaces it after a successful
     * load or expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The intent targets this class explicitly and sets the max age to NO_MAX_AGE, so a load
     * started this way never reports STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio78983_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", NO_MAX_AGE);
        return intent;
    }

    /**
     * This field mirrors the last value given to setStatus. It supplies the STATUS extra in
     * broadcasts and drives the check in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static Playlist currentPlaylist;

    public Radio78983_PlaylistManager() {
        super("Radio78983_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so the broadcast manager is ready for every
        // send made from onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running loader is left alone while the status is SAVING, so a write in progress is not
     * interrupted; otherwise a loader that is still loading or saving is marked CANCELLED. A
     * running or pending expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method runs on the main thread before the intent is queued, so CANCEL takes effect
     * while onHandleIntent may still be busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (("net.mivorio.dev260045.app408352.Radio78983.PlaylistManager.action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stop service
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and it later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Queued intents are handled one at a time on a single worker thread, so loads, expansions and
     * saves never run at the same time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (("net.mivorio.dev260045.app408352.Radio78983.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
                // createLoadIntent always sends 0 here; only intents built elsewhere without this
                // extra get the one-day default.
                final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after loading returns and takes priority: even a
                    // playlist that loaded successfully is discarded, and an ERROR broadcast
                    // carrying CANCELLED_LOADING is sent.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.mivorio.dev260045.app408352.Radio78983.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a successful load, so a
                                // later EXPAND or SAVE uses this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", fileName);
                                broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // STATUS carries the reason set by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING. It is still LOADING when the loader reported a
                            // failure without throwing an exception.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev260045.app408352.Radio78983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty file name skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (("net.mivorio.dev260045.app408352.Radio78983.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist is read once into a local variable, so a replacement from another
                // thread cannot change the source partway through the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String id = sourcePlaylist.id;
                    // Each of the four resource ids defaults to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an invalid id, so callers must supply all
                    // four extras.
                    final int expandedEntriesResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int expandedTitlesResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int expandedDescriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int expandedTrackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test when the flag is set; savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    final boolean save = (!"".equals(fileName) && intent.getBooleanExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    final Playlist playlist;
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        if (sourcePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander is kept in a field so that CANCEL or onDestroy can
                                // cancel it while expand is running.
                                expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.source);
                                if (expander != null) {
                                    final String[] expandedEntries = resources.getStringArray(expandedEntriesResId);
                                    final String[] expandedTitles = resources.getStringArray(expandedTitlesResId);
                                    final String[] expandedDescriptions = resources.getStringArray(expandedDescriptionsResId);
                                    final String[] expandedTrackTypes = resources.getStringArray(expandedTrackTypesResId);


                                    playlist = expander.expand(expandedEntries, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Expander cancellation is checked before the result, so a cancelled run
                    // reports CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, before currentPlaylist is
                        // switched to the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev260045.app408352.Radio78983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving changes the status to SAVING and then to SAVED or ERROR_SAVING,
                        // so after an expand with save the stored status is no longer EXPANDED.
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // An EXPAND with no current playlist fails at once; a successful LOAD must
                    // come first.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (("net.mivorio.dev260045.app408352.Radio78983.PlaylistManager.action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded or expanded yet, the playlist is null and
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if (("net.mivorio.dev260045.app408352.Radio78983.PlaylistManager.action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The age is measured from the time captured before load runs. For example, with a max age of
     * 86,400,000 and a timestamp 90,000,000 ms earlier, the age exceeds the limit, so the method
     * returns null with status STALE. A timestamp in the future gives a negative age, which is
     * rejected unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        try {
            loader = new PlaylistLoader();
            if (loader != null) {
                final long nowMillisecs = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load returns null without changing the status; the caller
                // then checks the loader for cancellation.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillisecs = nowMillisecs - loader.timestamp;
                    // A non-positive max age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on the worker thread before onHandleIntent
                        // sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
            e.printStackTrace();
        }

        return playlist;
    }

    /**
     * A success returns early after the PLAYLIST_SAVED broadcast. A missing playlist, a missing
     * file name or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, but onDestroy skips cancelling it because the
            // status has just been set to SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev260045.app408352.Radio78983.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * STATUS is read from the in-memory status, so callers set the status before calling this
     * method. The file name and playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev260045.app408352.Radio78983.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so the stored status is on disk before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }
}
