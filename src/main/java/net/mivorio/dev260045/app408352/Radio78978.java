package net.mivorio.dev260045.app408352;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * refreshPlaylistView passes this activity three times to the PlaylistAdapter constructor, so the
 * same instance answers row clicks and row context-menu requests, while onCreate registers it as
 * the click listener of the play, pause and stop buttons.
 */
public class Radio78978 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Keeps the cache state of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before the task runs, because every step reads the activity's playlist,
         * audio service and cache service through this reference on the worker thread.
         */
        Radio78978 activity;

        /**
         * Returns Boolean.TRUE when any cache entry was changed so onPostExecute redraws the list.
         * With the audio service bound it also keeps the playing, streaming and paused states of
         * the current item in line with the player; without it only the downloaded flag is
         * reconciled with the files on disk. Both loops test isCancelled before each item, so the
         * cancel(true) in onStop ends the pass between two items.
         */
        @Override
        protected final Object doInBackground(Object[] objectArray) {
            Playlist playlist = activity.playlist;
            boolean sync = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isSame compares this screen's list with the service's; when they differ,
                    // AudioItem.empty() is used as the current item and the current-item branch
                    // further down is skipped anyway, because it also requires playlistActive.
                    boolean playlistActive = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem audioItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    sync = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem2 = activity.playlist.getItem(index);
                        if (audioItem2 != null) {
                            String audioItemUrl = audioItem2.uri;
                            boolean isCurrent = audioItem2.isSameAs(audioItem);
                            if (activity.audioCacheService.contains(audioItemUrl)) {
                                CacheItem audioCacheItem = activity.audioCacheService.getCacheItem(audioItemUrl);
                                // An entry flagged cached stays so only if caching is enabled and
                                // its file still exists; for example, with caching switched off in
                                // CacheSettings every cached entry is reset to not downloaded on
                                // this pass.
                                if (audioCacheItem.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(audioCacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(audioItemUrl, false);
                                        sync = true;
                                    }
                                } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(audioCacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioItemUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(audioItemUrl, CacheItem.CacheState.NONE);
                                    }
                                    sync = true;
                                }

                                CacheItem.CacheState cacheState = audioCacheItem.state;
                                // Auto-download only picks up QUEUED entries whose item is
                                // cacheable and not a live stream, so live streams stay queued.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem2.isCacheable() && !audioItem2.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem2.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                    activity.audioCacheService.setState(audioItemUrl, CacheItem.CacheState.STOPPED);
                                    sync = true;
                                }
                            }

                            // The current item's state is taken from the player: playing and
                            // streaming gives STREAMING, playing otherwise gives PLAYING, paused
                            // gives PAUSED, and any other player state leaves the entry as it is
                            // through the continue.
                            if (playlistActive && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(audioItemUrl, newState);
                                sync = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service the pass cannot know the current item, so it
                    // only repeats the cached-flag and DOWNLOADED checks of the branch above.
                    int count = activity.playlist.size();
                    sync = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String audioItemUrl = audioItem.uri;
                            if (activity.audioCacheService.contains(audioItemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioItemUrl);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(audioItemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioItemUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(audioItemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                sync = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(sync);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground returns a Boolean, so this cast holds; a cancelled task or a missing
            // list view skips the redraw.
            Boolean willRefresh = (Boolean) obj;
            if (!this.isCancelled() && willRefresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the five player actions of its filter and unregistered in onStop.
     * The early return drops every broadcast while the service holds another playlist, so playback
     * started from a different screen does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String str = intent.getAction();
            if (!Radio78978.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(str)) {
                String str3 = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the exact name of a PlaybackState constant, since
                // Enum.valueOf throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(str3)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops the paused blinking and resets the elapsed time to 0:00.
                    case Preparing: {
                        if (Radio78978.this.audioService != null) {
                            Radio78978.this.setTrackTitle(Radio78978.this.audioService.getNowPlayingText());
                        }
                        Radio78978.this.updatePlayControls(true);
                        Radio78978.this.stopBlinking();
                        if (Radio78978.this.seekBar != null) {
                            Radio78978.this.seekBar.setProgress(0);
                        }
                        Radio78978.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped clears the title, but keeps it when it already shows the no_track
                    // text, so that message survives a stop.
                    case Stopped: {
                        Radio78978.this.resetProgress();
                        Radio78978.this.updatePlayControls(false);
                        Radio78978.this.stopBlinking();
                        if (Radio78978.this.statusText != null
                                && !Radio78978.this.statusText.equals(Radio78978.this.getString(R.string.no_track))) {
                            Radio78978.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing restarts the progress updater through updateNowPlaying, which also
                    // sets the play and pause buttons.
                    case Playing: {
                        hasSeekBar();
                        hasTimeDisplay();
                        Radio78978.this.updateNowPlaying();
                        Radio78978.this.updatePlayControls(true);
                        Radio78978.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts blinking the elapsed time label.
                    case Paused: {
                        Radio78978.this.updatePlayControls(false);
                        Radio78978.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Each state change redraws all rows so the marker of the playing item follows the
                // player; recyclerView is expected to have been set in onCreate.
                RecyclerView.Adapter adapter = Radio78978.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(str)) {
                // The SEEK_POSITION extra goes to the seek bar and, through formatTime, to the
                // time label; a missing extra shows as position 0. seekBar is only looked up in
                // resetProgress and is dropped in onStop, so often only the label is updated.
                if (Radio78978.this.seekBar != null) {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    Radio78978.this.seekBar.setProgress(seekPos);
                    Radio78978.this.setTimeText(formatTime(seekPos));
                } else {
                    hasTimeDisplay();
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    Radio78978.this.setTimeText(formatTime(seekPos));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str)) {
                hasTrackTitle();
                String npText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A real text is blanked while
                // the service is stopped, unless the title already shows no_track, so a stopped
                // player ends with the same title as the Stopped state sets.
                if (npText != null && npText.length() != 0) {
                    if (Radio78978.this.audioService != null
                            && Radio78978.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio78978.this.statusText != null
                            && !Radio78978.this.statusText.equals(Radio78978.this.getString(R.string.no_track))) {
                        npText = "";
                    }
                } else {
                    npText = Radio78978.this.getString(R.string.no_track);
                }
                Radio78978.this.setTrackTitle(npText);
            } else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(str)) {
            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(str)) {
                // A missing message leaves the current title untouched.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio78978.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    /**
     * Handles the outcome of the LOAD, EXPAND and SAVE requests sent to
     * Radio78978_PlaylistManager. A loaded or expanded playlist is not carried in the broadcast;
     * it is read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean merging = false;

            String action = intent.getAction();

            if ("net.mivorio.dev260045.app408352.Radio78978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // merging is set when the service holds no playlist or the same one as this
                // screen, so the new instance is handed to the service only when that does not
                // replace another screen's list.
                if ((Radio78978.this.audioService != null)
                        && (Radio78978.this.audioService.getPlaylist() == null
                        || Radio78978.this.audioService.getPlaylist().isSame(Radio78978.this.playlist))) {
                    merging = true;
                }

                // Every load keeps the current list's modes: its repeat mode and its order.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before the field is replaced, because getRepeatMode and
                // defaultPlaylistMode read this.playlist, which the next assignment overwrites
                // with the loaded list.
                Playlist.ShuffleMode shuffleMode = Radio78978.this.defaultPlaylistMode();

                // A null result changes nothing, so the screen keeps its previous list.
                Playlist loadedPlaylist = Radio78978_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Radio78978.this.playlist = loadedPlaylist;
                    Radio78978.this.playlist.repeatMode = repeatMode;
                    Radio78978.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist copies the service's current index and player state into
                    // the new list before it is shown, so the highlighted row matches what is
                    // playing.
                    Radio78978.this.syncServicePlaylist(Radio78978.this.playlist);
                    Radio78978.this.refreshPlaylistView();
                    // Only the LOADED case saves here; the EXPAND request already asks the manager
                    // to save after expanding.
                    Radio78978.this.savePlaylist();

                    if (merging) {
                        Radio78978.this.audioService.setPlaylist(Radio78978.this.playlist);
                        Radio78978.this.audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeDisplay();
                    Radio78978.this.updateNowPlaying();
                    // After a reload while paused on this list, the elapsed time label resumes
                    // blinking.
                    if ((Radio78978.this.audioService != null) && (Radio78978.this.isPlayingThisPlaylist())
                            && Radio78978.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio78978.this.startBlinking();
                    }
                    isAudioCacheEnabled();
                }
            } else if ("net.mivorio.dev260045.app408352.Radio78978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource arrays
                // instead.
                Radio78978.this.expandPlaylist();
            } else if ("net.mivorio.dev260045.app408352.Radio78978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((Radio78978.this.audioService != null)
                        && (Radio78978.this.audioService.getPlaylist() == null
                        || Radio78978.this.audioService.getPlaylist().isSame(Radio78978.this.playlist))) {
                    merging = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio78978.this.defaultPlaylistMode();
                Playlist loadedPlaylist = Radio78978_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Radio78978.this.playlist = loadedPlaylist;
                    Radio78978.this.playlist.repeatMode = repeatMode;
                    Radio78978.this.playlist.shuffleMode = shuffleMode;
                    Radio78978.this.syncServicePlaylist(Radio78978.this.playlist);
                    Radio78978.this.refreshPlaylistView();

                    if (merging) {
                        Radio78978.this.audioService.setPlaylist(Radio78978.this.playlist);
                        Radio78978.this.audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }

                // The refresh spinner stops even when the manager returned no playlist, so a
                // failed expand does not leave it running.
                Radio78978.this.hideRefreshAction();
            } else if ("net.mivorio.dev260045.app408352.Radio78978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            } else if ("net.mivorio.dev260045.app408352.Radio78978.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // on any other text; only an expanding error stops the refresh spinner, save
                    // and load errors are left without a visible reaction.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio78978.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here.
            } else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Codes 1 to 3 serve both as pendingPermissionType and as the runtime permission request code,
     * and requestStoragePermission and onRequestPermissionsResult map them to the RINGTONE,
     * NOTIFICATION and ALARM types of RingtoneManager.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to tell that
     * screen's result apart from others.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one instance serves every Radio78978 instance; isParentReachable asks it with the
     * theme name "material".
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Set when the service connects and cleared only in onDestroy, not on disconnect, so most uses
     * check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched for dialog 3; it is saved across recreation, and
     * while it is non-null onCreate loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri in hasNewBadHtml; a live stream whose uri equals it skips the
     * stream query and gets empty info.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are available; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner should be shown but the menu item did not exist yet;
     * onCreateOptionsMenu then starts it.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the options menu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getAccentColor.
     */
    int accentColor = -1;
    /**
     * -1 in either field means no ringtone action is waiting; both are set before a permission
     * step and reset to -1 once it ends in any way.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * An ARGB value: white with alpha 0xDF, about 87 percent opacity, used until
     * applyToolbarColors resolves a theme color.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    /**
     * Set while a bind request is outstanding, so onStart does not issue a second bindService
     * before the first connects.
     */
    private boolean serviceStarting = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * State the blink runnable applies on its next tick, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the thread that built
     * the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent, -1 when absent; it takes
     * precedence over autoPlayPending and is reset after its one use.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's service reference can yield null, which the checks below allow for;
            // serviceBound is set either way.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            hasTimeDisplay();
            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already holds a non-empty list keeps it: if it is the same list
                // its instance is adopted here so both sides share one current index and state,
                // otherwise the service is left alone. An empty or missing service list is
                // replaced by this screen's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's instance when it holds the same playlist.
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // isAudioCacheEnabled returns false, so auto-play is switched off here.
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Provide the playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();

                // The requested track starts only when the service is stopped or paused on another
                // list, so a session already running or paused on this list is not restarted; the
                // request is cleared either way so it fires once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playlist.isSame(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // Both cache file names are set on every connect, before any other use of the cache
            // service.
            audioCacheService.setCacheIndexFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFile("Radio78978_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the track info loader.
            trackInfoLoader = null;
            isAudioCacheEnabled();
        }
    };

    // Toggles the elapsed time display on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label: starting from blinkVisible false, the first tick hides it
            // and sets the flag, the second shows it again. Nothing happens until the label has
            // been looked up.
            if (timeCurrentView != null) {
                int newValue;
                if (blinkVisible) {
                    newValue = View.VISIBLE;
                } else {
                    newValue = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(newValue);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {

        // Reposts itself every 1000 ms for as long as the service reports playing, on the seek bar
        // when one is known, otherwise on the time label; onStop removes it from both views. A
        // position of -1 shows 0:00.
        @Override
        public final void run() {
            if (Radio78978.this.audioService != null) {
                if (Radio78978.this.seekBar != null) {
                    int position = Radio78978.this.audioService.getPosition();
                    if (position != -1) {
                        Radio78978.this.seekBar.setProgress(position);
                        Radio78978.this.setTimeText(formatTime(position));
                    } else {
                        Radio78978.this.seekBar.setProgress(position);
                        Radio78978.this.setTimeText("0:00");
                    }

                    if (Radio78978.this.audioService.isPlaying()) {
                        Radio78978.this.seekBar.postDelayed(Radio78978.this.progressUpdater, 1000L);
                    }
                    return;
                }

                hasTimeDisplay();
                int position = Radio78978.this.audioService.getPosition();

                if (position != -1) {
                    Radio78978.this.setTimeText(formatTime(position));
                } else {
                    Radio78978.this.setTimeText("0:00");
                }

                if (Radio78978.this.audioService.isPlaying()) {
                    Radio78978.this.timeCurrentView.postDelayed(Radio78978.this.progressUpdater, 1000L);
                }
            }
        }
    };

    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasTrackTitle() {
        return true;
    }

    /**
     * Returns false, so every setAutoPlay(isAudioCacheEnabled()) call in this class passes false.
     */
    private static boolean isAudioCacheEnabled() {
        return false;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // OFF when there is no playlist yet.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static String analyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text: title, then a parenthesised list of the non-empty artist, album and
     * year, then the uri when the item has one. For example title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)" followed by a space and the uri. Without a title the uri
     * alone is used, and a null track or one without title and uri gives an empty description. The
     * result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String description = "";

        if (track != null) {
            String title = track.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                if (track.hasUrl()) {
                    description = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    description = title;
                }
            } else {
                // No title; fall back to the track's address.
                String uri = track.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    description = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    // Sets the selected track as ringtone, notification or alarm sound once storage access is granted.
    private void requestStoragePermission(int requestCode, int track) {
        // The pending pair is stored first because the dialog callbacks and
        // onRequestPermissionsResult run later and need to know which action and track to finish.
        this.pendingPermissionType = requestCode;
        this.pendingPermissionTrack = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the dialog's OK button issues the
            // permission request with pendingPermissionType as request code; Cancel, any other
            // button or dismissing clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio78978.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                        return;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already granted: the action runs at once, 1 to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other code does nothing, and the pending pair
        // is cleared in both cases.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    private void loadPlaylist(long maxAge) {
        // Asynchronous; the manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast. maxAge is in milliseconds: callers pass 86400000, which is 24 hours, or 0.
        Intent loadIntent = new Intent("net.mivorio.dev260045.app408352.Radio78978.PlaylistManager.action.LOAD",
                null,
                this,
                Radio78978_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
                "Radio78978_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener is attached to both buttons, so it tells them apart by the `which`
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    void fetchTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the running task and pending item at once, then posts the dialog work to the
        // handler, where the progress dialog 3 is removed, the fields are filled, the scroll
        // position reset to the top and the result dialog 2 shown.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio78978.this.removeDialog(3);
                    Radio78978.this.setTrackInfo(item, info);
                    Radio78978.this.trackInfoScrollY = 0;
                    Radio78978.this.showingTrackInfo = true;
                    Radio78978.this.showDialog(2);
                    Radio78978.this.hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to this screen's list and to the service's list, which can be the same
        // instance, and is stored under PLAYLIST_MODE in audioPreferences; the options menu passes
        // a null message, so only the indicator button shows a toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = audioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through setRepeatMode, this screen's list through its
        // field, and the choice is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = audioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String extras;
        // The comparison with TrackInfo2.empty() is by reference, so only that exact instance
        // counts as no information.
        if (info != null && info != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");
            // With a station name the title becomes the item title, a blank line and the station
            // name; an empty station name leaves the item title alone.
            trackInfoTitle = info.getStationName().length() > 0 ? item.title + eol + eol + info.getStationName() : item.title;
            // Five lines: online or offline (a non-zero status counts as online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate, separated by the
            // platform line separator.
            extras = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            extras = "";
        }
        trackInfoShoutcast = extras;
        // Artist, album and year are emptied, so onPrepareDialog hides those three sections for
        // every info result built here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void updatePlayControls(boolean isPlaying) {
        // The pause button is shown only when playing and the service holds this screen's list; in
        // every other case the play button is shown. Both views are looked up lazily and skipped
        // while absent.
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean hasNewBadHtml(String html) {
        // False for a null value; otherwise true unless it equals the last value recorded in
        // lastBadHtml.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    private boolean cachedFileExists(String path) {
        // False without a cache service or with a null or empty name; otherwise the name is
        // resolved to a full path by the cache service and checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private void requestWriteSettingsPermission(int requestCode, int track) {
        // The OK button opens the system write-settings screen for this package with
        // REQUEST_WRITE_SETTINGS, and onActivityResult continues with the storage step once
        // writing is allowed; Cancel, any other button or dismissing clears the pending pair.
        this.pendingPermissionType = requestCode;
        this.pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                                Radio78978.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private void showToast(String message) {
        // Empty or null messages are ignored; a single Toast instance is created once and reused
        // with new text for each message.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds a different
        // list, the method returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // If the service's own index still points at its current item, that index is
                    // copied as is; otherwise the new list is searched for the item and then for
                    // its uri. An item found neither way gives -1, which isValidIndex rejects, so
                    // the new list keeps its own index.
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            track = newPlaylist.indexOf(nowPlaying);
                            if (track == -1) {
                                track = newPlaylist.indexOf(nowPlaying.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The player state is copied whenever the service holds a list, so the rows can
                // show the right playing state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void applyToolbarColors(int color) {
        // -1 means use the primary text color of the toolbar_theme attribute; if that attribute
        // resolves to no theme, textColor keeps its previous value, 0xDFFFFFFF at first.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }

        // The toolbar text color falls back to the main text color and is replaced by the theme's
        // secondary text color when the theme resolves.
        toolbarTextColor = this.textColor;

        int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.textColor);
        }

        // The buttons are tinted with SRC_IN, which keeps each icon's shape and replaces its
        // color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.textColor);
        }

        ImageView stopIndicator = (ImageView) findViewById(R.id.stop);
        if (stopIndicator != null) {
            stopIndicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int position, int ringtoneType) {

        // "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage
        // the action stops with a toast naming the ringtone type.
        if ("mounted".equals(Environment.getExternalStorageState())) {

            Playlist playlistToUse = playlist;

            if (playlistToUse != null) {

                AudioItem selectedItem = null;

                if (playlistToUse.isValidIndex(position)) {
                    selectedItem = playlistToUse.getItem(position);
                }

                if (selectedItem != null) {

                    // Live streams are refused, since there is no single file to hand to
                    // SetRingtoneService.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean phoneCapable = isPhoneCapable();

                    // Devices without telephony can still set notification and alarm sounds; only
                    // the ringtone type requires isPhoneCapable.
                    if (phoneCapable || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {

                        // SetRingtoneService receives the item, the playlist's folder and the
                        // type; its result comes back as a broadcast to SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        ringtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER",
                                playlistToUse.folder);
                        ringtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);

                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setTimeText(String text) {

        // The label is looked up lazily because onStop drops nothing here but the view may not
        // exist before the controls stub is inflated.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Starts playback of the given playlist track through the audio service.
    private void playTrack(int position) {

        if (playlist != null) {
            // The list's index is set before the service receives the list, so the TRACK_INDEX
            // extra and the list's current item agree.
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item is read from the adapter, so a position outside the adapter or a missing
        // adapter starts nothing; recyclerView is expected to be set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Clearing the cached title view makes the next updateNowPlaying look it up again
                // and write the service's now-playing text, which it only does while that view is
                // null.
                trackTitleView = null;

                // When not yet bound, the play intent is also used to bind and serviceStarting
                // blocks a second bind from onStart; when bound, the display is refreshed right
                // away.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is remembered even when the view cannot be found, so it can be saved and
        // restored later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Returns a name for the specified ringtone type.
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                // Callers pass only the three RingtoneManager constants; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app408352.Radio78978.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio78978_PlaylistManager.class);
        // A fresh list, with repeat OFF and the current shuffle mode, is placed in the manager
        // before the request starts, because the intent carries only resource ids and the file
        // name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio78978/radio_playlist_408352_260045_78978";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = defaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio78978_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78978_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78978_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78978_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78978_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
                "Radio78978_playlist.json");
        // The manager saves the expanded list to the same file loadPlaylist reads, and answers
        // with PLAYLIST_EXPANDED; the refresh spinner runs until then.
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshAction();
    }

    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and later only given the new list, so scroll
        // state and the layout manager are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio78978));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Scrolls to the first fully visible row stored by savePlaybackState, or row 0 when
            // nothing was stored.
            int savedIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {

            // Same rule as on service connect: the requested track starts only when the service is
            // stopped or paused on another list. Without a requested track, the method returns
            // early unless autoPlayPending is set.
            if (autoPlayTrack >= 0) {

                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                // Only start playback when the service is stopped, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences audioPreferences() {
        // A named preference file shared by the shuffle and repeat settings, separate from the
        // activity-private preferences used for the list position.
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode defaultPlaylistMode() {
        // mode starts as null, so the order is: this screen's list, then the service's mode, then
        // SEQUENTIAL; a list whose shuffleMode is null returns null.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0. Nothing is saved
            // before the layout manager exists.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same list, whether it is playing, paused or stopped.
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSame(audioService.getPlaylist())));
    }

    private void stopBlinking() {
        // Does nothing until the time label has been looked up; otherwise the timer stops and the
        // label is left visible, whatever blinkVisible says.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; older versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio78978.this);
        }
        return true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable.
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        boolean b;
        // Before the options menu exists, the request is remembered in refreshSpinning and
        // onCreateOptionsMenu starts the spinner later; once expanded, the flag is cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            b = false;
        } else {
            b = true;
        }
        refreshSpinning = b;
    }

    private void resetProgress() {
        if (seekBar == null) {
            // The seek bar is looked up here when needed; the time label is reset to 0:00 either
            // way.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void updateNowPlaying() {
        if ((audioService != null) && (isPlayingThisPlaylist())) {

            // An inactive service only resets the time to 0:00. While playing, the progress
            // updater is removed before being posted again, so repeated calls keep a single
            // one-second chain.
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText;

                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app408352.Radio78978.PlaylistManager.action.SAVE",
                null,
                this,
                Radio78978_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
                "Radio78978_playlist.json");
        // The list travels through the manager's static current playlist, since the intent carries
        // only the file name.
        Radio78978_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Plays the track selected in the list.
    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Builds the context menu for a playlist row.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as item id and a group id for the action: 6 track info,
        // 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads
        // both back, and the ringtone entry also requires a phone-capable device.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78978_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not used; writing permission is checked again on return. When granted
        // and an action is pending, the storage step follows; otherwise the pending pair is
        // cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {

                if (audioService != null) {
                    // Play hands this screen's list to the service and starts its current index,
                    // or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int track = 0;

                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", track);
                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } break;

            case R.id.pause: {

                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } break;

            case R.id.stop: {

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } break;

            case R.id.prev: {

                // Previous and next go to the service while it holds this list; otherwise only the
                // list's own selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent skipPrevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(skipPrevIntent);

                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } break;

            case R.id.next: {

                if (isPlayingThisPlaylist()) {
                    Intent skipNextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(skipNextIntent);

                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } break;

            case R.id.indicator_shuffle: {

                Playlist.ShuffleMode mode = defaultPlaylistMode();

                // Any mode other than SEQUENTIAL, null included, switches to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } break;

            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with null
                // treated as OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            } break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateItemContextMenu; -1 goes to the
        // superclass.
        int itemIndex = menuItem.getItemId();

        if (itemIndex != -1) {
            int groupId = menuItem.getGroupId();

            if (groupId != 6) {
                Intent shareIntent = null;
                boolean refreshing = false;

                // Inside the inner switch a plain break reaches the shared step after it, which
                // returns true, while break groups leaves both switches and reaches the common
                // return true after the outer one.
                groups:
                switch (groupId) {
                    // Groups 1 to 3 first make sure system settings can be written, then ask for
                    // storage access, then set the sound.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_SET_RINGTONE, itemIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_SET_ALARM_SOUND, itemIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemIndex);
                            return true;
                        }
                        break;

                    case 4:
                        // The share text comes from describeTrack; a missing list or item shows a
                        // toast and leaves the menu handled without sharing.
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(itemIndex);
                                if (item != null) {
                                    String shareText = describeTrack(item);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                        switch (groupId) {
                            case 11:
                                // Download the track into the cache and play it from there.
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemIndex);
                                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                        // Separate request codes from IdGenerator.next keep the
                                        // play and load PendingIntents distinct, since
                                        // PendingIntents that differ only in their extras would
                                        // otherwise be treated as one.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = item.title;
                                        Intent audioIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", itemIndex);
                                        audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio78978_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio78978_PlaylistManager.createLoadIntent(this,
                                                "Radio78978_playlist.json");
                                        audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        // The file is downloaded and then played through the
                                        // PendingIntent, either directly through the bound cache
                                        // service or through a DOWNLOAD intent with AUTOPLAY set
                                        // when that service is not bound.
                                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                                        if (playIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(item.uri, false, true, playIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT",
                                                    playIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;

                            case 12:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemIndex);
                                    // Download only, without playback; live streams and items that
                                    // are not cacheable fall through to the common return.
                                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(item.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;

                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem item = playlist.getItem(itemIndex);
                                    if (item != null) {
                                        audioCacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break groups;

                            case 14:
                            case 15:
                                playTrack(itemIndex);
                                break;

                            case 16:
                                // Pause and stop act only on the row that is current in the list
                                // the service is playing.
                                if (audioService != null && playlist != null
                                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break groups;

                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break groups;

                            case 18:
                                if (audioService != null && playlist != null) {
                                    // Rewinds the current item through the service and clears its
                                    // stored progress in the cache; for any other row only the
                                    // cache progress is cleared, which needs the cache service.
                                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.resetPosition();
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getEntry(itemIndex), 0);
                                        }
                                        refreshing = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getEntry(itemIndex), 0);
                                        refreshing = true;
                                    }
                                    if (refreshing) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;

                            case 19:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemIndex);
                                    if (item != null) {
                                        // Deletes the cached file through the bound cache service,
                                        // or through a DELETE intent when it is not bound.
                                        if (audioCacheService != null) {
                                            audioCacheService.delete(item.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;

                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem item = playlist.getItem(itemIndex);

                if (item != null) {
                    item.type.isLiveStream();
                    // The item is stored for onPrepareDialog, which the showDialog(3) call runs to
                    // start the info lookup.
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78978_activity_title);

        // The controls come from the radio_controls layout inflated into this stub, so the play,
        // pause and stop lookups below must follow it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {

            musicControls.setLayoutResource(R.layout.radio_controls);

            // With View.NO_ID the inflated root keeps its own id from radio_controls.
            // onToolbarSwatchReady finds the controls bar by R.id.music_controls only if that root
            // carries that id.
            musicControls.setInflatedId(View.NO_ID);

            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Player controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is dereferenced here without a check, and later code relies on it being
        // non-null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            // Restore saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already busy, an expandable list is loaded from its saved file and
        // other lists are built straight from the resource arrays. If it is busy, the result will
        // arrive as a broadcast, and only a fresh start recomputes the expandable flags.
        if (!Radio78978_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78978_track_types, R.array.Radio78978_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // 86400000 ms is 24 hours.
                long maxAge = 86400000L;

                if (showingTrackInfo || (pendingTrackItem != null)) {
                    // Reload without an age limit while track info is shown or pending.
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio78978/radio_playlist_408352_260045_78978";
                Playlist.PlaylistExpander initializer =
                        expander.fromResources(this,
                                R.array.Radio78978_track_files,
                                R.array.Radio78978_track_titles,
                                R.array.Radio78978_track_descriptions,
                                R.array.Radio78978_track_types);

                initializer.expandMode = Playlist.ExpandMode.AUTOMATIC;
                initializer.shuffleMode = defaultPlaylistMode();
                initializer.repeatMode = Playlist.RepeatMode.OFF;

                initializer.id = this.getClass().getName();
                playlist = initializer.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78978_track_types, R.array.Radio78978_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio78978_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the theme's default colors until onToolbarSwatchReady passes real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog d;

        switch (id) {
            case 2: {

                // Dialog 2 shows track info; closing it with OK or by cancelling clears
                // showingTrackInfo, so it is not reopened or reloaded after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Radio78978.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio78978.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {

                // Dialog 3 spins while info is fetched; cancelling it cancels a running task and
                // clears the pending item, and does nothing when no task is set.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                d = progress;
                break;
            }

            default: {
                d = super.onCreateDialog(id);
                break;
            }
        }

        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean consumed = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareMenuVisible false the share item is removed from the menu.
        if (shareMenuVisible) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without needRefresh the refresh item is removed and its reference dropped; otherwise a
        // spinner requested before the menu existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, consumed);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout advertLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, advertLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info task and drops the service reference, so late callbacks see no
        // service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed;

        switch (item.getItemId()) {

            // This item only reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
            } break;

            case R.id.refresh: {
                // Saves the scroll position and player state before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;
            } break;

            case R.id.repeat_mode_all: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
            } break;

            case R.id.repeat_mode_off: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
            } break;

            case R.id.repeat_mode_single: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
            } break;

            case R.id.share: {
                String textToShare = "";

                // While the service is active, the share text is the now-playing text, unless it
                // is empty or no_track, followed by the current item's uri; otherwise the list's
                // current track is described, and an empty text falls back to the app name.
                if ((audioService != null) && (audioService.isActive())) {
                    // Text being played now
                    String playingNow = audioService.getNowPlayingText();

                    if ((playingNow != null) && (playingNow.length() > 0)
                            && !playingNow.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, playingNow);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();

                    if (nowPlayingItem != null && nowPlayingItem.hasUrl()) {
                        if (textToShare.length() > 0) {
                            textToShare = textToShare + " ";
                        }

                        textToShare = textToShare + nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = describeTrack(playlist.getCurrentItem());
                }

                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

                startActivity(shareIntent);

                consumed = true;
            } break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items return false, so the superclass also receives them.
                consumed = false;
            } break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
            } break;

            case R.id.stop: {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                consumed = true;
            } break;

            default: {
                consumed = false;
            }
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    // Fills in the track info dialog, or starts loading the info for the progress dialog.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each of the five sections shows its heading, divider and text when the text is
            // non-empty and hides all three otherwise; the title falls back to track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {

                TextView textTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textTitle != null) {
                    String title;

                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    textTitle.setText(title);
                }

                View headingArtist = trackInfoView.findViewById(R.id.artist_heading);
                View lineArtist = trackInfoView.findViewById(R.id.artist_line);
                TextView textArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                    if (headingArtist != null) {
                        headingArtist.setVisibility(View.VISIBLE);
                    }

                    if (lineArtist != null) {
                        lineArtist.setVisibility(View.VISIBLE);
                    }

                    if (textArtist != null) {
                        textArtist.setText(trackInfoArtist);
                        textArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingArtist != null) {
                        headingArtist.setVisibility(View.GONE);
                    }

                    if (lineArtist != null) {
                        lineArtist.setVisibility(View.GONE);
                    }

                    if (textArtist != null) {
                        textArtist.setVisibility(View.GONE);
                    }
                }

                View headingAlbum = trackInfoView.findViewById(R.id.album_heading);
                View lineAlbum = trackInfoView.findViewById(R.id.album_line);
                TextView textAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                    if (headingAlbum != null) {
                        headingAlbum.setVisibility(View.VISIBLE);
                    }

                    if (lineAlbum != null) {
                        lineAlbum.setVisibility(View.VISIBLE);
                    }

                    if (textAlbum != null) {
                        textAlbum.setText(trackInfoAlbum);
                        textAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingAlbum != null) {
                        headingAlbum.setVisibility(View.GONE);
                    }

                    if (lineAlbum != null) {
                        lineAlbum.setVisibility(View.GONE);
                    }

                    if (textAlbum != null) {
                        textAlbum.setVisibility(View.GONE);
                    }
                }

                View headingYear = trackInfoView.findViewById(R.id.year_heading);
                View lineYear = trackInfoView.findViewById(R.id.year_line);
                TextView textYear = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

                    if (headingYear != null) {
                        headingYear.setVisibility(View.VISIBLE);
                    }

                    if (lineYear != null) {
                        lineYear.setVisibility(View.VISIBLE);
                    }

                    if (textYear != null) {
                        textYear.setText(trackInfoYear);
                        textYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingYear != null) {
                        headingYear.setVisibility(View.GONE);
                    }

                    if (lineYear != null) {
                        lineYear.setVisibility(View.GONE);
                    }

                    if (textYear != null) {
                        textYear.setVisibility(View.GONE);
                    }
                }

                // -------------------------------- Shoutcast

                View headingShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

                    if (headingShoutcast != null) {
                        headingShoutcast.setVisibility(View.VISIBLE);
                    }

                    if (lineShoutcast != null) {
                        lineShoutcast.setVisibility(View.VISIBLE);
                    }

                    if (textShoutcast != null) {
                        textShoutcast.setText(trackInfoShoutcast);
                        textShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingShoutcast != null) {
                        headingShoutcast.setVisibility(View.GONE);
                    }

                    if (lineShoutcast != null) {
                        lineShoutcast.setVisibility(View.GONE);
                    }

                    if (textShoutcast != null) {
                        textShoutcast.setVisibility(View.GONE);
                    }
                }

                // -------------------------------- Description

                View headingDescription = trackInfoView.findViewById(R.id.description_heading);
                View lineDescription = trackInfoView.findViewById(R.id.description_line);
                TextView textDescription = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                    if (headingDescription != null) {
                        headingDescription.setVisibility(View.VISIBLE);
                    }

                    if (lineDescription != null) {
                        lineDescription.setVisibility(View.VISIBLE);
                    }

                    if (textDescription != null) {
                        textDescription.setText(trackInfoDescription);
                        textDescription.setVisibility(View.VISIBLE);

                        // The scroll is posted because the dialog has not been laid out yet when
                        // it is prepared.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {

                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (headingDescription != null) {
                        headingDescription.setVisibility(View.GONE);
                    }

                    if (lineDescription != null) {
                        lineDescription.setVisibility(View.GONE);
                    }

                    if (textDescription != null) {
                        textDescription.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {

            // Picks a source for the info: a live stream queries its server unless its uri equals
            // lastBadHtml, which gives empty info at once; a bundled asset is read from the asset
            // file; anything else goes through StreamInfoTask. No pending item posts the error
            // runnable.
            final AudioItem item = pendingTrackItem;

            if (item != null) {

                if (item.type.isLiveStream()) {
                    // Live stream: ask the stream server for its metadata.
                    if (hasNewBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        StreamInfoTask2.ResultCallback callback = new Radio78978StreamInfoCallback(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);

                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    fetchTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = item;

                TrackInfoListener callback = new Radio78978TagInfoListener(this, item);

                if (item.isAsset()) {
                    // Bundled file: read the metadata from the asset.
                    AssetInfoTask assetTask = new AssetInfoTask(callback);

                    trackInfoTask = assetTask;

                    try {
                        String file = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + file : file;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Radio78978BlankTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask streamTask = new StreamInfoTask(callback);

                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Radio78978TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty result array means the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes passed on to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react to a restart: EXPANDED status from the manager triggers a
        // new expansion, SAVED a reload with a 24-hour max age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio78978_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation as carrying a retained instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when set, so a restore without it reads null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binding starts only when neither bound nor already binding; the START intent carries
        // PLAYER_TYPE 3.
        if ((!serviceBound) && (!serviceStarting)) {
            serviceStarting = true;

            Intent service = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null,
                    this, AudioService.class);
            service.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null exactly while unregistered, so these blocks register each
        // receiver once per start.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78978.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the title, time and buttons for a service that was already bound.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved when expandable and the manager is idle, so an ongoing save or
        // expansion is not disturbed.
        if (playlistExpandable && !Radio78978_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped so the next lookups run against the current layout.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 leaves the controls background unchanged; the text color is applied either way.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Every screen section is looked up in the audio_main layout.
        setContentView(R.layout.audio_main);
    }
}
