/*
 * Runs playlist work on a background queue, one intent at a time: LOAD reads a playlist file and
 * checks its age, EXPAND builds a larger playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Results go out as local broadcasts. The current playlist
 * lives in a static field that static accessors expose. Each step writes its status both to a
 * volatile field and to shared preferences, where the static query helpers read it. CANCEL is
 * handled as soon as it arrives, on the main thread, by flagging and stopping the active loader or
 * expander.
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

public class Radio78934_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is the single playlist that EXPAND and
     * SAVE act on; LOAD and a successful EXPAND replace it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Assigned in onCreate; every broadcast below needs it.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Volatile because the worker thread writes these while onDestroy and onStartCommand read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    public Radio78934_PlaylistManager() {
        super(Radio78934_PlaylistManager.class.getSimpleName());
    }

    /**
     * Every action string in this class starts with this prefix; the extra keys use a shorter
     * prefix without the class name.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.";
    }

    /**
     * Sets the maximum age to 0, which makes loadPlaylist skip the age check, so the file is
     * accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        final Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.action.LOAD", null, context,
                Radio78934_PlaylistManager.class);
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
        // Stop any in-progress actions as far as possible
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isExpanding()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.action.LOAD".equals(action)) {
                // The LOADING status is persisted before any file access, so isLoadingOrExpanding
                // reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86400000 ms, which is 24 hours;
                // createLoadIntent always supplies 0 instead.
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled run never replaces
                    // loadedPlaylist, even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // We, the loader or the expander have been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast - Playlist Loaded
                            final Intent statusIntent = new Intent();
                            statusIntent.setAction("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is replaced before the broadcast goes out, so
                            // receivers that call getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            statusIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
                            statusIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcastManager.sendBroadcast(statusIntent);
                        }
                    } else {
                        // Broadcast - Playlist Not Loaded
                        final Intent statusIntent = new Intent();
                        statusIntent.setAction("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries the reason set by loadPlaylist (STALE, NOT_FOUND or
                        // ERROR_LOADING).
                        statusIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
                        statusIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(statusIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without any attempt to
                    // read a file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes one snapshot of the shared playlist, so a setLoadedPlaylist call during
                // the expansion does not change which playlist is expanded.
                final Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // If a resource-id extra is missing, it defaults to 0, and that 0 is passed
                    // unchanged to getStringArray below.
                    final int filesResourceId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
                    // Only an empty string disables the save here; a null filename gets past this
                    // test, and savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();

                            if (resources != null) {
                                // The new expander is stored in the field before it does any work,
                                // so a CANCEL or onDestroy arriving on the main thread can reach
                                // it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResourceId);
                                    final String[] titles = resources.getStringArray(titlesResourceId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResourceId);


                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                                }
                            }
                        }
                    }

                    // An expander cancelled during addTracks takes precedence over any playlist it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist;
                        // it replaces loadedPlaylist only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast - Playlist Expanded
                        if (expandedPlaylist != null) {
                            final Intent statusIntent = new Intent();
                            statusIntent.setAction("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            statusIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(statusIntent);
                        }

                        // The save runs only after the EXPANDED broadcast and after loadedPlaylist
                        // is replaced, so receivers hear about the expansion before the save
                        // starts.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");

                // A null loadedPlaylist or a missing filename is reported by savePlaylist as
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.action.CANCEL".equals(action)) {
                // Ignore, should already have been handled
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag, the loader and the expander are changed here on the main thread, so a
                // job that is running on the worker thread sees the cancellation without waiting
                // for the queue.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Called for CANCEL too, so the intent still joins the work queue after stopSelf.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loads without cancellation or error and is fresh
     * enough. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the age.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load leaves status at LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long timeLastUpdated = loader.timestamp;
                    final long timeDiff = timeNow - timeLastUpdated;

                    // Example: timeNow 10000 and a timestamp of 4000 give a timeDiff of 6000; with
                    // a maxAgeMillis of 5000 this is STALE, and with 0 or less the check is
                    // skipped. A timestamp later than timeNow gives a negative difference, which
                    // also counts as STALE unless the check is skipped.
                    if (maxAgeMillis <= 0 || (timeDiff >= 0 && timeDiff
                            <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // decides whether a cancellation discards it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it; the
                // other order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces the loader field with one built from the playlist, so onDestroy and CANCEL act on
     * the save from here on. Only a save that throws no IOException counts as successful; every
     * other path, including rejected arguments, ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (saved) {
            final Intent intent = new Intent();

            intent.setAction("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the last status written by setStatus from shared preferences, so it works without a
     * running service and reports stale values after one stops. A stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "net.mivorio.dev260045.app408352.Radio78934.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Writes the status to the field first and then to preferences; commit writes synchronously,
     * so the value is stored before the worker moves on to its next step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sharedPreferences = getSharedPreferences(
                "net.mivorio.dev260045.app408352.Radio78934.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());

                ed.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers must call setStatus first;
     * the filename and playlist-id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            statusIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Changes the shared static playlist directly, without sending a broadcast or saving a status.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Each query below reads the persisted status through readStatus rather than the instance
     * field, so it works from any component that has a context.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
