/*
 * Runs playlist loading, expansion and saving as an IntentService. Each LOAD, EXPAND or SAVE
 * intent is handled in turn on the worker thread, while CANCEL is caught early in onStartCommand
 * on the main thread. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so other components can poll it through the static is… helpers. Results reach listeners as local
 * broadcasts. The static lastPlaylist carries the loaded playlist from LOAD to later EXPAND and
 * SAVE requests.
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

public class Radio78997_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it, and SAVE and
     * EXPAND read it.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing resets it within an instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy mark it cancelled from the main
     * thread while it may be running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio78997_PlaylistManager() {
        super("Radio78997_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a load
     * started through this intent never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.action.LOAD", null, context, Radio78997_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", str);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.";
    }

    /**
     * Returns null on cancel, loader failure, staleness, missing file or read error. Cancel
     * leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String str, long j) {
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, str);
                if (!this.playlistLoader.isCancelled()) {
                    if (!this.playlistLoader.isFailed()) {
                        // Age of the stored data. For example, with the default max age of
                        // 86400000 ms (24 h) and a timestamp two days old, j2 is 172800000, which
                        // exceeds j, so the result is STALE. A timestamp in the future gives a
                        // negative j2 and also counts as stale.
                        long j2 = currentTimeMillis - this.playlistLoader.timestamp;
                        // A non-positive max age disables the staleness check
                        if (j > 0 && (j2 < 0 || j2 > j)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = this.playlistLoader.buildPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before this method returns, and so before
                            // onHandleIntent sets lastPlaylist and sends the broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
                setStatus(playlistStatus);
                return playlist;
            } catch (IOException e2) {
                e2.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(playlistStatus);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored name back to
     * the enum, which only matches because setStatus writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The current status goes into the intent so receivers can tell which failure occurred; the
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", this.status.name());
        if (str != null) {
            intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or empty filename fails at once with ERROR_SAVING. Otherwise the status
     * moves to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING if the
     * write throws.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, str);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", str);
            this.broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value. That is what the static is… checks rely on.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", this.status.name());
                edit.commit();
            }
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * ContextWrapper without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // A loader is not marked cancelled while a save is in progress, so destroying the service
        // leaves the save alone. Loads and expansions are cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load,
                // including the filename check that follows.
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
                // If the extra is absent the max age is 86400000 ms (24 hours). createLoadIntent
                // always passes 0 instead.
                long longExtra = intent.getLongExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                // Cancellation wins over any result. A CANCEL that arrives during loadPlaylist
                // sets cancelled or the loader state, and the loaded playlist is then discarded as
                // CANCELLED_LOADING.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                } else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // lastPlaylist is set before the broadcast, so receivers can fetch the
                        // playlist through getLastPlaylist when they handle PLAYLIST_LOADED.
                        lastPlaylist = loadPlaylist;
                        intent2.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", stringExtra);
                        intent2.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                        this.broadcaster.sendBroadcast(intent2);
                        return;
                    }
                    return;
                } else {
                    Intent intent3 = new Intent();
                    intent3.setAction("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // Here the status explains why there is no playlist, for example STALE,
                    // NOT_FOUND or ERROR_LOADING as set inside loadPlaylist.
                    intent3.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcaster.sendBroadcast(intent3);
                    return;
                }
            }
            if ("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or an earlier EXPAND left in lastPlaylist; with
                // none it fails as ERROR_EXPANDING.
                Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String str = playlist.id;
                // Each of the four resource ids defaults to 0 when its extra is missing. They are
                // passed straight to getStringArray, so callers must supply all four.
                int intExtra = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", 0);
                int intExtra2 = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", 0);
                int intExtra3 = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int intExtra4 = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String stringExtra2 = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
                // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename that
                // is not empty. A null filename still passes this check but is rejected by
                // savePlaylist with ERROR_SAVING.
                boolean booleanExtra = (("".equals(stringExtra2)) || !intent.getBooleanExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
                Playlist playlist2 = null;
                // The cancel flag is checked only before the arrays are read. A CANCEL during
                // addTracks is caught afterwards through the expander's own isCancelled.
                if (!this.cancelled) {
                    Resources resources2 = getResources();
                    if (resources2 != null) {
                        // Builds the expanded playlist from the four arrays.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.playlistExpander != null) {
                            String[] stringArray = resources2.getStringArray(intExtra);
                            String[] stringArray2 = resources2.getStringArray(intExtra2);
                            String[] stringArray3 = resources2.getStringArray(intExtra3);
                            String[] stringArray4 = resources2.getStringArray(intExtra4);
                            playlist2 = this.playlistExpander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).toPlaylist();
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, str);
                    return;
                }
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (playlist2 != null) {
                        // Success order: persist EXPANDED, notify AudioService, replace
                        // lastPlaylist, broadcast, then optionally save. After a save, the final
                        // status is SAVED or ERROR_SAVING rather than EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist2);
                        if (playlist2 != null) {
                            Intent intent4 = new Intent();
                            intent4.setAction("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            lastPlaylist = playlist2;
                            intent4.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            this.broadcaster.sendBroadcast(intent4);
                        }
                        if (booleanExtra) {
                            savePlaylist(playlist2, stringExtra2);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, str);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, str);
            } else if ("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the playlist left by the last LOAD or EXPAND; savePlaylist handles the
                // case where there is none.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME"));
            } else {
                "net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int i, int i2) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, i2);
    }
}
