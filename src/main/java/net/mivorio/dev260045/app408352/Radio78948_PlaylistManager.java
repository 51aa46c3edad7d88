/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. The result is kept in a static
 * playlist that expand and save later read. Each step's status is written to SharedPreferences, so
 * static helpers such as readStatus can report progress from any context without holding this
 * instance. Cancel intents are caught in onStartCommand, which runs on the main thread before
 * queuing. It sets a flag and cancels the current loader or expander, and the worker checks these
 * after its blocking calls.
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

public class Radio78948_PlaylistManager extends IntentService {

    /**
     * Actions use this prefix and extras use EXTRA_PREFIX; the two strings differ, so receivers
     * must match each constant exactly rather than build names from one prefix.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app408352.Radio78948.PlaylistManager.";

    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app408352.PlaylistManager.";

    /**
     * Package-visible because it also forms PREFERENCES_NAME, the preferences file where the
     * status is stored.
     */
    static final String STATUS_PREF_PREFIX = "net.mivorio.dev260045.app408352.Radio78948";

    private static final String PREFERENCES_NAME = STATUS_PREF_PREFIX + ".PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_LOADING = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, small enough to compute in int before widening to long.
     * It is used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

    /**
     * Shared by all instances and threads: set after a load or expansion, or through
     * setLoadedPlaylist, and read by expand and save.
     */
    private static Playlist loadedPlaylist;

    /**
     * Public so receivers can register for these broadcasts and read the status, file name and
     * playlist id extras.
     */
    public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Marked volatile because the worker thread assigns these fields while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it affects every later request handled by
     * this instance.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads as
     * FRESH.
     */
    static Intent createLoadIntent(Context context, String file) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Radio78948_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Radio78948_PlaylistManager() {
        super("Radio78948_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null on cancel, failure, staleness or an I/O error, with the cause left in status. A
     * cancel leaves status alone, and onHandleIntent then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before load() so the time spent reading does not count
                // toward the playlist's age.
                final long loadStartTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                final long playlistAge = loadStartTime - loader.timestamp;

                // Example with the 24-hour default: a timestamp 25 hours before the start gives an
                // age of 90,000,000 ms, above 86,400,000, so the result is STALE. A timestamp
                // later than the start gives a negative age and is also STALE.
                if (maxAgeInMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears about the playlist before onHandleIntent stores it and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
     * string that is not an enum name; setStatus always stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus plistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences pref2 = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (pref2 != null && pref2.contains(PREFERENCES_STATUS_KEY)) {
            plistStatus = PlaylistStatus.valueOf(pref2.getString(PREFERENCES_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return plistStatus;
    }

    /**
     * Sends the current status field, so every caller sets the status before calling this. Null
     * file names or ids are left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);

    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty target gives ERROR_SAVING with no write. Otherwise the
     * playlist is wrapped in a PlaylistLoader so its save routine does the writing.
     */
    private void savePlaylist(Playlist playlist, String targetName) {

        if (playlist == null || targetName == null || "".equals(targetName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetName, null);
        } else {

            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, targetName);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, targetName);

                    broadcastManager.sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(targetName, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call in another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
               Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(PREFERENCES_STATUS_KEY, newStatus.name());
                edit.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Static helpers read the stored status rather than the field, so they work without a
     * reference to a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onHandleIntent and its helpers send every result through it.
        broadcastManager = LocalBroadcastManager.getInstance(Radio78948_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not marked cancelled.
        // Otherwise a loading or saving loader is marked CANCELLED, and a running or pending
        // expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true during the whole blocking
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                // A missing extra falls back to 24 hours; createLoadIntent always supplies 0.
                final long maxAgeInMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName,
                            maxAgeInMillisecs);
                    // The expander checked here may be left over from an earlier expand request
                    // handled by this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // The status sent here tells receivers why there is no playlist: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            final Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            bintent.putExtra(EXTRA_STATUS, status.name());
                            bintent.putExtra(EXTRA_FILENAME, fileName);

                            broadcastManager.sendBroadcast(bintent);

                        } else {
                            if (playlist != null) {
                                final Intent bintent = new Intent();
                                bintent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast so a receiver calling
                                // getLoadedPlaylist gets this playlist.
                                loadedPlaylist = playlist;

                                bintent.putExtra(EXTRA_FILENAME, fileName);
                                bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(bintent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared playlist from an earlier load. If none exists, the
                // else branch at the end reports ERROR_EXPANDING with no id.
                Playlist playlist = Radio78948_PlaylistManager.loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing extra gives 0, which is not a valid resource id; getStringArray
                    // throws Resources.NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name. A null name passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that came in before this request started stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field so onStartCommand and onDestroy can cancel it
                                // while expand() runs.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (this.expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descs = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);


                                    // The four arrays are passed in the order files, titles,
                                    // descriptions, track types.
                                    expandedPlaylist = this.expander
                                            .expand(files, titles, descs, trackTypes)
                                            .toPlaylist();
                                }
                            }
                        }
                    }
                    // a cancel that arrives while expanding is reported by the else branch
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told first, then the shared playlist is replaced and
                            // PLAYLIST_EXPANDED is sent. An optional save runs last, so its SAVED
                            // or ERROR_SAVING status follows EXPANDED.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                final Intent bintent = new Intent();
                                bintent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);

                                loadedPlaylist = expandedPlaylist;

                                bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(bintent);
                            }

                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING when there is no
                // loaded playlist or no target name.
                setStatus(PlaylistStatus.SAVING);
                final String targetName = intent.getStringExtra(
                        EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, targetName);
            } else if (ACTION_CANCEL_LOADING.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches work already running on
     * the worker. stopSelf() then asks the service to stop.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_LOADING.equals(action)) {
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

        // Every intent, including a cancel, is passed to super so IntentService queues it; the
        // cancel action does nothing more in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
