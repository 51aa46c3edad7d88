/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService by sending it start
 * intents for play, pause, stop, previous and next. onCreate either builds the playlist directly
 * from resource arrays or asks Radio79009_PlaylistManager to load or expand it. The manager hands
 * the result back through its static current playlist and a local broadcast that
 * PlaylistManagerReceiver picks up. onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters them. AudioServiceReceiver turns the service's broadcasts
 * into button, title, seek bar and blinking-time updates. The playlist field is shared with the
 * service, and autoPlayTrack is consumed by whichever of onServiceConnected or setupAdapter runs
 * once both the service and the playlist exist.
 */
package net.mivorio.dev260045.app408352;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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

public class Radio79009 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Maximum playlist age in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is passed to
     * loadPlaylist from onCreate and onRestart, so a stored playlist younger than one day is
     * reused.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Set true only in onServiceConnected and cleared on disconnect or unbind in onStop. It guards
     * against a second unbind and picks whether playTrack binds or just refreshes.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so an onStart that runs while a connection is still
     * pending does not bind a second time. onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;
    private boolean autoPlayPending;
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means nothing to
     * auto-play. It is reset to -1 once consumed, whether or not the track was actually started.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource track list must be expanded by the playlist manager. It gates the
     * save in onStop and the reload in onRestart, and it survives recreation through saved state.
     */
    private boolean playlistExpandable;
    /**
     * Background cache reconciliation task. onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask metadataTask;
    /**
     * Set true while a configuration change retains instance state, and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is restored from saved state
     * so the menu matches after rotation.
     */
    private boolean refreshNeeded;
    /**
     * Refresh item kept from the last menu inflation, or null when the menu is not built or
     * refresh was removed. showRefreshProgress and hideRefreshProgress act on it only when it is
     * non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner request made before the menu existed. onCreateOptionsMenu starts
     * the spinner when it sees this flag.
     */
    private boolean progressWhenReady;
    private CacheLoader playlistBinder;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager lbm;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected honours. Only share is on with the values set here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Single reusable Toast for showToast. Repeated shuffle or repeat taps replace its text
     * instead of queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Visibility applied by the blinker's next tick. It flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed. It is used to post dialog work from track-info
     * callbacks back onto that thread's looper.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private int controlsBackgroundColor;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved and
     * restored across recreation, and compared with the no_track string to decide whether a
     * stopped state should blank the title.
     */
    private String statusText;
    private int rotation = -1;
    /**
     * Ringtone kind awaiting permission: 1 ringtone, 2 notification, 3 alarm, or -1 when no
     * request is outstanding. pendingPermResult holds the playlist index the request applies to,
     * and both are cleared together once the flow ends.
     */
    private int pendingPermRequest = -1;
    private int pendingPermResult = -1;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo and written into trackInfoView by
     * onPrepareDialog. They go into saved state so an open dialog can be rebuilt with the same
     * text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched, non-null only while a fetch is running. It is saved
     * as "GettingTrackInfo", and its presence on restore forces a fresh playlist load in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * True while the track-info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Starting tint values. applyToolbarColor overwrites defaultTint when a toolbar theme resolves
     * or a swatch colour arrives.
     */
    private int defaultTint = -536870913;
    private int toolbarTint = -536870913;
    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.getAppNameResId, and the share
     * paths use it to label the default share text.
     */
    int themeIconRes = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Runs once the audio service binds. It caches the service, refreshes the controls, resumes
     * blinking for a paused playlist, merges the activity's playlist with the service's, and
     * consumes any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceRef, and the checks below treat
            // audioService as possibly null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayback();

            // Start blinking if service is already paused and we're playing this playlist
            if (audioService != null && isPlayingPlaylist()) {
                // The receiver reacts only to state changes, so a pause that happened while
                // unbound would otherwise leave the time text steady instead of blinking.
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist c = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist
                // outright, and auto-resume is switched off.
                if (c == null || c.size() == 0) {
                    // Service has no playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    // Service already holds this playlist, so use its instance
                    if (playlist.isSamePlaylist(c)) {
                        playlist = c;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        // Make adapter use the playlist
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(c);
                        }
                    }
                }
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so ongoing playback is never interrupted. For example, with
                // autoPlayTrack 2 and the service playing this playlist, nothing starts, but
                // autoPlayTrack still drops to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service is told which data file is current and which file to
            // load for this activity.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadFile("Radio79009_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnect clears the bound flag and the playlist binder reference.
            cacheBound = false;
            playlistBinder = null;
        }
    };

    /**
     * Toggles the current-time view each tick to show a paused state. It is started on Paused and
     * stopped on every other state and in onStop, and each stop is followed by making the view
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Applies the flag, then flips it. Starting from false, the first tick hides the
                // view, the second shows it, and so on.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text once, then posts itself again after 1000 ms only while
     * the service reports playing. The loop therefore ends on its own after a pause or stop.
     * refreshPlayback removes any queued copy before posting, so only one loop runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. The time text is then reset to
                    // "0:00" instead of being formatted.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        // Progress not available.
                        seekBar.setProgress(current);
                        // Clear time text.
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int current = audioService.getCurrentPosition();
                    if (current != -1) {
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        // Progress not available.
                        // Clear time text.
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Registered through LocalBroadcastManager in onStart and removed in onStop. Every broadcast
     * is dropped unless the service is playing this activity's playlist, so playback started
     * elsewhere leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcast unless we're playing this playlist
            if (!isPlayingPlaylist()) return;

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the service must always send
                // a valid PlaybackState name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Ensure current time text is showing
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the title is blanked unless it already shows the no_track
                        // placeholder, so that placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the now-playing text is shown and the pause button
                        // appears at once. Blinking stops and the progress display restarts from
                        // zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Ensure current time text is showing and initialized
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Entering Playing calls refreshPlayback, which restarts the one-second
                        // progress loop.
                        refreshPlayback();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and makes the time text blink until another
                        // state arrives.
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra is a position in the same units getCurrentPosition uses. A missing
                // extra counts as 0.
                if (seekBar != null) {
                    int current = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));
                } else {
                    int current = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(current));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // A null or empty title shows the no_track placeholder.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // Clear the title once playback has stopped.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                // A null error message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists are taken from
     * Radio79009_PlaylistManager.getCurrentPlaylist(), a not-loaded result triggers an expansion,
     * and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio79009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced. It is true only when the
                // service is bound and either has no playlist or holds one matching the current
                // playlist field.
                boolean needsNewPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Every loaded playlist keeps the current repeat mode and takes shuffle from
                // getPlaylistMode, whatever was stored with it.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                final Playlist loadedPlaylist = Radio79009_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // applyPlaylist runs before setupAdapter so the service's current track is
                    // already selected in the new playlist when the list binds. savePlaylist then
                    // writes the same instance back through the manager.
                    applyPlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    // audioService cannot be null here, because needsNewPlaylist already required
                    // it.
                    if (needsNewPlaylist) {
                        // Give service the new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayback();
                    // Start blinking if service is already paused and we're playing this playlist
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app408352.Radio79009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app408352.Radio79009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, but without an explicit save, because
                // expandPlaylist already asked the manager to save after expanding. The spinner is
                // hidden even when no playlist came back.
                boolean needsNewPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                final Playlist loadedPlaylist = Radio79009_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylist(playlist);
                    setupAdapter();
                    if (needsNewPlaylist) {
                        // Give service the new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app408352.Radio79009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.Radio79009.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the service's playback, off the main thread,
     * and returns a Boolean telling whether anything changed. The activity field must be set
     * before execute, because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio79009 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            // Without both a playlist and a bound cache service, nothing is reconciled and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isCacheSettingsChanged = false;
                // cacheWifiOnly holds CacheSettings.isCacheEnabled() and decides whether files are
                // checked on disk. cacheEnabled holds isAutoDownloadEnabled() and decides whether
                // queued items start downloading.
                final boolean cacheWifiOnly = CacheSettings.isCacheEnabled();
                final boolean cacheEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current track is taken only when the service is on this playlist.
                    // Otherwise AudioItem.empty() is used, so isCurrentTrack depends on isSameAs
                    // against that empty item.
                    final boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked for every item, so onStop's cancel(true) ends the scan between
                        // items instead of only at the end.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentTrack);
                            // Make sure cache items agree with cache settings and are in the proper state
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned item stays pinned only if the setting is on and its
                                // file exists under getFilePath. Otherwise the flag is cleared.
                                // When cacheWifiOnly is false no file is checked and the item is
                                // treated as invalid.
                                if (cacheItem.cached) {
                                    boolean isCacheValid = false;
                                    // Make sure pinned item has a downloaded file
                                    if (cacheWifiOnly) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            isCacheValid = file.exists();
                                        }
                                    }
                                    if (!isCacheValid) {
                                        // Item is pinned but file doesn't exist.  Fix it.
                                        activity.cacheService.setItemFlag(uri, false);
                                        isCacheSettingsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheValid = false;
                                    // Item is downloaded but isn't pinned.  Make sure it has a file.
                                    if (cacheWifiOnly) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            isCacheValid = file.exists();
                                        }
                                    }
                                    if (isCacheValid) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isCacheSettingsChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only with auto-download on, and
                                // only for downloadable items that are not live streams.
                                if (cacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // If no longer playing, reset status to "stopped"
                                    boolean isStopped = true;
                                    if (isPlaylistPlaying) {
                                        if (isCurrentTrack) {
                                            isStopped = false;
                                        }
                                    }
                                    if (isStopped) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        isCacheSettingsChanged = true;
                                    }
                                }
                            }
                            // Make the current track's status match the service
                            if (isPlaylistPlaying) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            // Streaming
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            // Playing
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        isCacheSettingsChanged = true;
                                    } else if (activity.audioService.isPaused()) {
                                        // Paused
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        isCacheSettingsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            // Make sure cache items agree with cache settings and are in the proper state
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean isCacheValid = false;
                                    // Make sure pinned item has a downloaded file
                                    if (cacheWifiOnly) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            isCacheValid = file.exists();
                                        }
                                    }
                                    if (!isCacheValid) {
                                        // Item is pinned but file doesn't exist.  Fix it.
                                        activity.cacheService.setItemFlag(uri, false);
                                        isCacheSettingsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheValid = false;
                                    // Item is downloaded but isn't pinned.  Make sure it has a file.
                                    if (cacheWifiOnly) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            isCacheValid = file.exists();
                                        }
                                    }
                                    if (isCacheValid) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isCacheSettingsChanged = true;
                                }
                            }
                        }
                    }
                }
                dataChanged = isCacheSettingsChanged;
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed because the raw AsyncTask signature works in Objects. onPostExecute unboxes it
            // again.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = ((Boolean) result).booleanValue();
            // The list is redrawn only for an uncancelled run that changed something, and only
            // while the recycler still exists.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the ringtone kind and index, then explains the WRITE_SETTINGS need in a dialog. OK
     * opens the system screen with request code 50, and onActivityResult continues the flow from
     * there. Cancel, the negative button or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermRequest = type;
        pendingPermResult = index;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermResult = -1;
                        break;
                }
            }
        };
        showPermissionDialog(msg, listener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermResult = -1;
            }
        });
    }

    /**
     * Second permission step: storage access. Type 1, 2 or 3 picks ringtone, notification or
     * alarm. The type doubles as the permission request code, so onRequestPermissionsResult knows
     * which kind to set. When storage access is already granted the ringtone is set at once and
     * the pending pair is cleared.
     */
    private void requestRingtoneSet(final int type, final int index) {
        pendingPermRequest = type;
        pendingPermResult = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, the explanation dialog comes first and OK then
            // triggers the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission from user
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // The request code is read from pendingPermRequest, which still
                                // holds the type stored when this dialog was shown.
                                ActivityCompat.requestPermissions(Radio79009.this, new String[]{permission}, pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermResult = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(msg, listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermResult = -1;
                    }
                });
            } else {
                // Request permission from user
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                // Unknown types set nothing, but the pending pair is still cleared below.
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermResult = -1;
        }
    }

    /**
     * Both buttons share one listener that switches on the button id. Cancelling via back or
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in this order: external storage mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and a phone is present when the type is a ringtone. The item,
     * its playlist folder and the type then go to SetRingtoneService, which reports back by
     * broadcast.
     */
    private void setRingtoneForItem(int index, int type) {
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
                // An invalid index yields null and the "could not get item" toast, not an
                // exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Abort if item is live stream
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Abort if selected ringtone on a device with no telephone
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String ringtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Builds the event name "radio_event" by lower-casing the prefix.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio79009_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from a resource string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * The order matters: the control stub is inflated before the buttons are looked up, and the
     * recycler is set up before any playlist reaches setupAdapter. Saved state is restored before
     * the playlist source is chosen, because a restored dialog changes the maximum playlist age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lbm = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio79009_activity_title);
        // The stub is replaced by the radio_controls layout. With NO_ID the inflated root keeps
        // its own id instead of taking the stub's id.
        ViewStub control = (ViewStub) findViewById(R.id.music_controls);
        if (control != null) {
            control.setLayoutResource(R.layout.radio_controls);
            control.setInflatedId(View.NO_ID);
            View inflated = control.inflate();
            if (inflated == null) {
                control.setVisibility(View.GONE);
            }
        }
        // Each control is looked up only if still unset and wired only if found, so a layout
        // without one of these buttons is tolerated.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIconRes == -1) {
            themeIconRes = AppInfo.getAppNameResId(this);
        }
        // Restore saved state.
        boolean needsPlaylistCheck;
        // needsPlaylistCheck becomes true when the track-info dialog was open or an info fetch was
        // running. Either case forces a zero maximum age below, which means a fresh load.
        if (savedInstanceState != null) {
            needsPlaylistCheck = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needsPlaylistCheck;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needsPlaylistCheck = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved title so it survives rotation before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needsPlaylistCheck = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning nothing to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A new load or build is started only if the manager is not already loading or expanding.
        // Otherwise the running request's broadcast will deliver the playlist once onStart
        // registers the receiver.
        if (!Radio79009_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio79009_track_types,
                    R.array.Radio79009_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;
                // A plain launch gets ONE_DAY (86,400,000 ms). If the info dialog or a fetch was
                // pending, the age is 0, so the stored playlist counts as too old.
                long maxPlaylistAge = showingTrackInfo || needsPlaylistCheck ? 0 : ONE_DAY;
                loadPlaylist(maxPlaylistAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays.
                // Repeat starts OFF and shuffle comes from getPlaylistMode. className records this
                // activity in the playlist.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio79009/radio_playlist_408352_260045_79009";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Radio79009_track_files,
                        R.array.Radio79009_track_titles,
                        R.array.Radio79009_track_descriptions,
                        R.array.Radio79009_track_types
                );
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.className = this.getClass().getName();
                playlist = playlistExpander.build();
                setupAdapter();
            }
        } else {
            // The flags are computed only on a fresh launch. After recreation their restored
            // values are kept.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Radio79009_track_types, R.array.Radio79009_track_files);
                playlistExpandable = refreshNeeded;
            }
            // An expansion already in progress needs the spinner. showRefreshProgress defers it if
            // the menu does not exist yet.
            if (Radio79009_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad Support.
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record the current display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies default toolbar color, which will then be overridden by swatch color.
        applyToolbarColor(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes everything needed to rebuild the info dialog and the menu state. The scroll offset is
     * stored only while the dialog shows, so onCreate otherwise restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and current track are saved on every pause, so setupAdapter can scroll
        // back after a restart.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * The player type is re-read, the audio service is bound if needed, and the three receivers
     * are registered. Each receiver is created only when its field is null, which keeps onStart
     * idempotent until onStop clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the start action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            // Start service if needed
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for Service broadcasts
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                lbm.registerReceiver(audioReceiver, audioFilter);
            }
        }
        // Register for Ringtone Set broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                lbm.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Register for Playlist broadcasts
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio79009.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app408352.Radio79009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app408352.Radio79009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app408352.Radio79009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app408352.Radio79009.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                lbm.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Reset components according to service state and start the progress updater where appropriate
        refreshPlayback();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the playlist unless the manager is already writing or expanding it, cancels the cache
     * task, unbinds, and unregisters the receivers. It also stops blinking with the time left
     * visible, and drops cached views so they are looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist unless the manager is busy with it.
        if (playlistExpandable && !Radio79009_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            lbm.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            lbm.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            lbm.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // A null trackTitleView also tells refreshPlayback to rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;
        // Stop the refresh progress indicator.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callback does not reach a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is forced into the toolbar or removed. The refresh item is kept only when
     * refreshNeeded, and a spinner deferred by showRefreshProgress starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning true marks the item handled. False hands it to the superclass as well, which the
     * shuffle items always do after applying their mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                } else {
                    // Repeat items without a playlist are not handled here and fall through to the
                    // superclass.
                    retval = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                } else {
                    retval = false;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffle, null);
                retval = false;
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffle, null);
                retval = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // setupAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
            {
                // The message is built from the service's now-playing text (unless it is the
                // placeholder), followed by the current track's URI when that track is a URL.
                // Without service playback it comes from the playlist's current item through
                // buildTrackLabel.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (currentTrack.isUrl()) {
                            if (message.length() > 0) message += " ";
                            message += currentTrack.uri;
                        }
                    }
                } else if (playlist != null) {
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = buildTrackLabel(currentItem);
                    }
                }
                // If no message, create something
                if (message.length() == 0) {
                    String defautShareText = AppInfo.getLabel(this, this.themeIconRes);
                    message = getString(R.string.listening_to, defautShareText);
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                retval = false;
                break;
        }
        // Handled items return true. Everything else also goes to the superclass handler.
        return retval ? retval : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play first hands this playlist to the service, then sends the play action with the
            // playlist's current index, or 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is on this playlist, previous and next are sent to the service.
                // Otherwise only the local selection moves and the list redraws.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                String toast = null;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toast = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toast = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        toast = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                if (mode != null) {
                    setRepeatMode(mode, toast);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone being present. Only PHONE_TYPE_NONE means none.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean retval = telman == null || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return retval;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playback is active on this activity's playlist. Otherwise play
        // is shown.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE entries.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority order: the saved preference, then the playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPlaybackPrefs();
        String savedShuffle = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedShuffle != null) {
            shuffle = Playlist.ShuffleMode.valueOf(savedShuffle);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Writes to the activity's own preferences: the first fully visible row (NO_POSITION becomes
     * 0), plus the player state name and current track index when a playlist exists. commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playerState;
                        editor.putString("playerState", state.name());
                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON file if it is younger than the given age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxPlaylistAgeMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio79009.PlaylistManager.action.LOAD", null, this, Radio79009_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio79009_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio79009.PlaylistManager.action.SAVE", null, this, Radio79009_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio79009_playlist.json");
        // The manager reads the playlist from its static slot, so that slot must be set before the
        // SAVE intent is started.
        Radio79009_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist carrying path, mode and class settings, plus the
     * resource array ids it adds tracks from. It also asks the manager to save afterwards. The
     * application context keeps the request independent of this activity instance.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio79009.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio79009_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio79009/radio_playlist_408352_260045_79009";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.className = this.getClass().getName();
        Radio79009_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio79009_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio79009_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio79009_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio79009_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio79009_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING result hides it.
        showRefreshProgress();
    }

    /**
     * Expanding the refresh item's action view acts as the spinner. Without a menu, the request is
     * recorded so onCreateOptionsMenu can start it later.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu not created yet; start the progress once it is
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as this one,
     * judged by isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for a non-null string that differs from lastBadHtml. Null is never new.
     */
    private boolean isNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(this.lastBadHtml);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the system write-settings screen. The permission is queried
        // again instead of trusting resultCode, and a grant continues into the storage-permission
        // step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // User is now good to set ringtone
                if (pendingPermRequest != -1 && pendingPermResult != -1) {
                    requestRingtoneSet(pendingPermRequest, pendingPermResult);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * -1 selects the text colour of the toolbar theme. Any other value is used as given. Play,
     * pause and stop icons are tinted with it, and the title and time text take it as their
     * colour.
     */
    private void applyToolbarColor(int c) {
        if (c == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                c = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                defaultTint = c;
            }
        } else {
            defaultTint = c;
        }
        toolbarTint = defaultTint;
        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), defaultTint);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(defaultTint);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(defaultTint);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background of -1 leaves the controls' colour unchanged. The text colour always goes
     * through applyToolbarColor, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int text) {
        if (bg != -1) {
            controlsBackgroundColor = bg;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(text);
    }

    /**************************************/
    /******* Playlist functionality *******/
    /**************************************/

    private void setupAdapter() {
        // Creates the adapter on first use, or swaps in the new playlist, and then scrolls back to
        // the saved list index. It also consumes a pending auto-play request when the service is
        // bound, under the same rule as onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        // If adapter doesn't already exist, make it
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio79009));
        } else {
            // If already exists, just set the new playlist
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore position in list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        // If requested, play the track
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request the method returns here, before autoPlayPending is
                // touched.
                if (!autoPlayPending) {
                    return;
                }
                final boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void applyPlaylist(Playlist newPlaylist) {
        // The service's playlist is replaced only when it is the same object as ours or matches
        // the new one. A different playlist causes an early return and the service keeps it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted when it still points at the service's
                    // current item. Otherwise that item is searched in the new playlist by
                    // identity and then by URI. For example, a current item at index 4 whose URI
                    // now sits at 2 gives index 2.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new playlist so rows can show
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Add track actions based on shortcuts and track location and type
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony. Notification and alarm entries only need
            // their flags.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(RINGTONE_GROUP_ID, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUP_ID, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_GROUP_ID, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Share
            if (shareAllowed) {
                menu.add(SHARE_GROUP_ID, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos < 0) return;
        playTrack(pos);
        String eventName = Radio79009.eventName();
        String eventAction = getActivityTitleForAnalytics();
    }

    /**
     * Selects the track, reads it through the adapter so the adapter must be showing this
     * playlist, and hands the playlist to the service before sending play. If the service is not
     * bound yet, the same play intent is used to bind it.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", pos);
                startService(intent);
                // Nulling the cached view makes refreshPlayback rewrite the title.
                trackTitleView = null;
                // If service isn't bound, bind it.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayback();
                }
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. The title is set only when the view is
     * not cached yet, and a single progress loop is restarted while playing.
     */
    private void refreshPlayback() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int current = audioService.getCurrentPosition();
                if (current != -1) {
                    setCurrentTimeText(TimeFormatter.format(current));
                } else {
                    // Progress not available.
                    // Clear time text.
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The mode is applied to the service and the playlist and persisted as REPEAT_MODE. repeat
     * must be non-null because name() is called on it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both the activity's playlist and the service's playlist are updated, because they can be
     * different objects. The mode is then stored as PLAYLIST_MODE, which getPlaylistMode reads
     * first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String msg) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
        }
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Formats "title (album, artist, year)", skipping empty parts, and appends the URI for URL
     * items. An item without a title uses its URI instead. For example, title Song, album A, no
     * artist and year Y give "Song (A, Y)". The result is always wrapped in listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                label = title;
                String album = item.album;
                String artist = item.artist;
                String nickname = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasNickname = nickname != null && nickname.length() > 0;

                if (hasAlbum || hasArtist || hasNickname) {
                    label += " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasNickname) {
                            label += ", " + nickname;
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasNickname) {
                            label += ", " + nickname;
                        }
                    } else if (hasNickname) {
                        label += nickname;
                    }
                    label += ")";
                }

                if (item.isUrl()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                title = item.uri;

                if (title != null && title.length() > 0) {
                    label = item.uri;
                }
            }
        }
        label = getString(R.string.listening_to, label);
        return label;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id carries the row position set in onCreateItemContextMenu. -1 means the entry
        // did not come from that menu and goes to the superclass.
        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_GROUP_ID:
                    // Ringtone-type actions first make sure WRITE_SETTINGS is granted, then go on
                    // to the storage permission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    result = true;
                    break;
                case NOTIFICATION_GROUP_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    result = true;
                    break;
                case ALARM_GROUP_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    result = true;
                    break;
                case DOWNLOAD_GROUP_ID:
                    // Only downloadable, non-live tracks are fetched: directly when the cache
                    // service is bound, otherwise through a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(trackItem.uri);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case DOWNLOAD_AND_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // IdGenerator.next(), so the play and reload intents are not
                                // merged with earlier ones that differ only in extras.
                                int requestCode = IdGenerator.next();
                                Intent autoPlayBroadcastIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
                                int trackIndex = pos;
                                Playlist srcPlaylist = playlist;
                                String desiredTitle = trackItem.title;
                                autoPlayBroadcastIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
                                autoPlayBroadcastIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                                if (srcPlaylist != null) {
                                    autoPlayBroadcastIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", srcPlaylist.id);
                                }
                                autoPlayBroadcastIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio79009_PlaylistManager.getActionPrefix());
                                if (desiredTitle != null && !desiredTitle.isEmpty()) {
                                    autoPlayBroadcastIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", desiredTitle);
                                }
                                // The play intent carries a PendingIntent that reloads the saved
                                // playlist file, so the service can rebuild the playlist when the
                                // download finishes.
                                Intent loadPlaylistIntent = Radio79009_PlaylistManager.createLoadIntent(this, "Radio79009_playlist.json");
                                PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                                autoPlayBroadcastIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                                PendingIntent autoPlayBroadcastPendingIntent = PendingIntent.getService(this, requestCode, autoPlayBroadcastIntent, 0);
                                if (autoPlayBroadcastPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(trackItem.uri, false, true, autoPlayBroadcastPendingIntent);
                                    } else {
                                        Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoPlayBroadcastPendingIntent);
                                        startService(intent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case STOP_GROUP_ID:
                    // Cancelling a download needs a bound cache service. Without one nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    result = true;
                    break;
                case DOWNLOAD_NONE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case PLAY_GROUP_ID:
                case PLAY_ALWAYS_GROUP_ID:
                    playTrack(pos);
                    String eventName = Radio79009.eventName();
                    String eventAction = getActivityTitleForAnalytics();
                    result = true;
                    break;
                case FINISH_PLAYING_GROUP_ID:
                    // Pause is sent only when the chosen row is the current track of the playlist
                    // the service is on.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent finishPlayingIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(finishPlayingIntent);
                    }
                    result = true;
                    break;
                case STOP_IMMEDIATELY_GROUP_ID:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    result = true;
                    break;
                case REPLAY_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // On the current track, the service position is reset as well as the
                        // cached progress. For other rows only the cached progress is cleared.
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (isPlayingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case SHARE_GROUP_ID:
                    if (shareAllowed) {
                        Intent intent = null;
                        String errorMessage = null;
                        // The share text comes from buildTrackLabel for the chosen track. A
                        // missing track or playlist produces an error toast instead.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(pos);
                            if (track != null) {
                                String message = buildTrackLabel(track);
                                if (message.length() == 0) {
                                    String defautShareText = AppInfo.getLabel(this, this.themeIconRes);
                                    message = getString(R.string.listening_to, defautShareText);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                errorMessage = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            errorMessage = getString(R.string.error_no_playlist);
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else if (errorMessage != null) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    result = true;
                    break;
                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            trackItem.trackType.isLiveStream();
                            // showDialog triggers onPrepareDialog, which starts the fetch for
                            // pendingTrackItem.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Context-menu group ids. They must stay distinct because onContextItemSelected switches on
     * them.
     */
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_ALWAYS_GROUP_ID = 15;
    private static final int SHARE_GROUP_ID = 4;
    private static final int FINISH_PLAYING_GROUP_ID = 16;
    private static final int STOP_IMMEDIATELY_GROUP_ID = 17;
    private static final int REPLAY_GROUP_ID = 18;
    private static final int STOP_GROUP_ID = 13;
    private static final int DOWNLOAD_NONE_GROUP_ID = 19;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type passed to requestPermissions. An empty result
        // array means the request was cancelled. The pending pair is cleared whatever the outcome.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermResult = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart(); // Always call the superclass method first
        // Only expandable playlists are refreshed. An EXPANDED status triggers a new expansion,
        // and a SAVED one reloads the file if it is under a day old.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio79009_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog each time it is shown. Artist, album, year, trackInfoShoutcast and
        // description sections are each hidden when their text is empty, and the title falls back
        // to track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView msg = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (msg != null) {
                        msg.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View hdg = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    msg = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (hdg != null) hdg.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (msg != null) {
                            msg.setText(trackInfoArtist);
                            msg.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdg != null) hdg.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (msg != null) {
                            msg.setVisibility(View.GONE);
                        }
                    }

                    hdg = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    msg = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hdg != null) hdg.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (msg != null) {
                            msg.setText(trackInfoAlbum);
                            msg.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdg != null) hdg.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (msg != null) {
                            msg.setVisibility(View.GONE);
                        }
                    }

                    hdg = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    msg = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (hdg != null) hdg.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (msg != null) {
                            msg.setText(trackInfoYear);
                            msg.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdg != null) hdg.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (msg != null) {
                            msg.setVisibility(View.GONE);
                        }
                    }

                    hdg = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    msg = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (hdg != null) hdg.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (msg != null) {
                            msg.setText(trackInfoShoutcast);
                            msg.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdg != null) hdg.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (msg != null) {
                            msg.setVisibility(View.GONE);
                        }
                    }

                    hdg = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    msg = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (hdg != null) hdg.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (msg != null) {
                            msg.setText(trackInfoDescription);
                            msg.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posting defers the scroll until after layout, when the scroll
                                // view knows its content height.
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (hdg != null) hdg.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (msg != null) {
                            msg.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch behind the progress dialog. Live streams use StreamInfoTask2 unless
            // the URI equals lastBadHtml, assets use AssetInfoTask on an opened file descriptor,
            // and anything else uses StreamInfoTask.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask2.ResultCallback callback = new Radio79009StreamInfoCallback(this, item);
                        StreamInfoTask2 newTask = new StreamInfoTask2(callback);
                        currentTask = newTask;
                        newTask.execute(new String[]{item.uri});
                    } else {
                        // Since same string as last time, no need to process again.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Track is file.
                    pendingTrackItem = item;
                    TrackInfoListener callback = new Radio79009TagInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask newTask = new AssetInfoTask(callback);
                        currentTask = newTask;
                        try {
                            String path = item.uri;
                            String assetDir = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when present. For example, folder
                            // "radio" and URI "a.mp3" open "radio/a.mp3".
                            if (assetDir != null && !"".equals(assetDir)) {
                                path = assetDir + "/" + path;
                            }
                            newTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // blank-info result is posted instead of one from a task.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                Radio79009BlankTrackInfoRunnable errorRunnable = new Radio79009BlankTrackInfoRunnable(this, item);
                                handler.post(errorRunnable);
                            }
                        }
                    } else {
                        StreamInfoTask newTask = new StreamInfoTask(callback);
                        currentTask = newTask;
                        newTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item (for example after recreation lost it), an error runnable
                // is posted to the handler.
                if (handler != null) {
                    Radio79009TrackInfoErrorRunnable errorRunnable = new Radio79009TrackInfoErrorRunnable(this);
                    handler.post(errorRunnable);
                }
            }
        }
    }

    /**
     * Can be called from task callbacks. It clears the fetch state at once, then builds the dialog
     * text on the handler's thread. The progress dialog is removed and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Identity comparison against the shared empty instance. Missing info shows
                    // only the item title and an empty trackInfoShoutcast section.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        // No info available
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Info is available
                        String lineBreak = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // The station title and song title are separated by two line breaks,
                            // using the platform line separator.
                            trackInfoTitle = item.title + lineBreak + lineBreak + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text, and zero selects offline. The
                        // listener counts and bitrate follow, one per line.
                        int statusResId = trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(statusResId);
                        trackInfoShoutcast = status + lineBreak +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are cleared on every call, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog is created once and then prepared on each show. removeDialog forces a
        // fresh creation next time.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
                // and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog.
                // The next request then gets a new dialog and a new fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            // Remove popup
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }
}
