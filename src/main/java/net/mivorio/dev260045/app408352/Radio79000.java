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

public class Radio79000 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Cache-state task that is still running, if any; onStop cancels it and clears the reference,
     * so a task never outlives the started state of the activity.
     */
    private CacheUpdateTask cacheTaskRef;
    /**
     * When true, onCreateOptionsMenu keeps the share item and pins it to the toolbar; when false
     * the item is removed from the menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false by onPause.
     */
    private boolean retainingInstance = false;
    private static boolean enabled = true;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures
     * it while the dialog is shown, onCreate restores it, onPrepareDialog scrolls back to it, and
     * showTrackInfo resets it to 0 when new information arrives.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The trackInfo* strings hold the text of the track info dialog. applyTrackInfo fills them,
     * they survive recreation through the saved instance state, and onPrepareDialog hides every
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo opens dialog 2 until that dialog is confirmed or
     * cancelled. It decides whether the scroll offset is saved and whether onCreate loads the
     * playlist with a maximum age or with 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose information is being looked up. It is set before showDialog(3) and read by
     * onPrepareDialog; it is parcelled into the saved state, so a recreated activity treats the
     * lookup as still in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup task currently running for the track info dialog; onDestroy and cancelling the
     * progress dialog both cancel it and drop the reference.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri compared by isNewHtml: a live-stream lookup starts a network task only when the item's
     * uri differs from this value, otherwise empty info is shown at once. It is kept across
     * recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; when true, onStop saves
     * the playlist and onRestart reloads or re-expands it through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are present;
     * onServiceConnected and updateAdapter clear it after acting on it.
     */
    private boolean pendingPlayFirst;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the menu is built or when the refresh action was removed;
     * the spinner methods do nothing to it while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean spinnerPending;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list. It is replaced by the manager's loaded or expanded playlist,
     * and by the service's own instance when both describe the same playlist, so that they share
     * the current index and state.
     */
    private Playlist playlist;
    /**
     * Resource id of the app name, with -1 meaning it has not been looked up yet; onCreate
     * resolves it once.
     */
    int appNameResId = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Shared by all instances of this activity because it is static; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The pending request type (1 ringtone, 2 notification, 3 alarm) and the track position
     * waiting for a permission answer; -1 in either field means no request is pending, and each
     * outcome resets both.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    private AudioService audioService;
    /**
     * Background colour applied to the music controls; it changes only when onToolbarSwatchReady
     * receives a value other than -1.
     */
    private int swatchColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    /**
     * Cache service reference, set only while its connection is up; cache actions fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Single Toast reused by showToast, so quick repeated taps replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Last text put into the track title view. It is kept even when the view is missing, saved
     * across recreation, and compared with R.string.no_track to decide whether a stopped player
     * clears the title.
     */
    private String statusText;
    /**
     * Colours set by applyThemeColors: baseColor tints the control icons and texts, and tintColor
     * is derived from it through the toolbar theme.
     */
    private int baseColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding; bindRequested stops onStart
     * from binding a second time while a bind is still pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the context menu and
     * the matching actions; the ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Cached title view. playTrack and onStop set it to null, and updateNowPlayingUi rewrites the
     * title only while it is null, so nulling it forces the next update to show the service's
     * text.
     */
    private TextView trackTitleView;
    /**
     * Optional seek bar; when the layout has none, the progress updater and the receiver update
     * only the time text.
     */
    private SeekBar seekBar;
    /**
     * Elapsed-time view, looked up lazily by setTimeText; the blink runnable toggles its
     * visibility and the progress updater posts itself on it.
     */
    private TextView timeCurrentView;
    /**
     * Blink phase: true means the next blink step shows the time view, false means it hides it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity on its thread, so work posted from track info callbacks runs on
     * that thread and may touch views.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index asked for through the AutoPlayTrack intent extra, with -1 meaning none; it is
     * played once the service and playlist are ready and then reset to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's and runs any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service; get() can yield
            // null, which is why every use below checks audioService first.
            Radio79000.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio79000.this.serviceBound = true;
            // Refreshes title, time and buttons as soon as the service is available, before the
            // playlist reconciliation below.
            Radio79000.this.updateNowPlayingUi();
            // A service already paused on this playlist resumes the time blink that the fresh
            // activity would otherwise not show.
            if (Radio79000.this.audioService != null && Radio79000.this.isPlayingCurrentPlaylist()
                    && Radio79000.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio79000.this.blinkHelper != null) {
                    Radio79000.this.blinkHelper.start();
                }
            }
            if (Radio79000.this.playlist != null && Radio79000.this.audioService != null) {
                Playlist playlist = Radio79000.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes over the activity's playlist.
                if (playlist == null || playlist.size() == 0) {
                    Radio79000.this.audioService.setPlaylist(Radio79000.this.playlist);
                    Radio79000.this.audioService.playerType = 3;
                    Radio79000.this.audioService.setResumeRequested(false);
                } else if (Radio79000.this.playlist.isSame(playlist)) {
                    Radio79000.this.playlist = playlist;
                    Radio79000.this.audioService.playerType = 3;
                    Radio79000.this.audioService.setResumeRequested(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio79000.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An auto-play index starts playback only if the service is stopped, or paused on
                // a different playlist; a running track is not interrupted. Example: AutoPlayTrack
                // 2 while the service plays this playlist does nothing, but the index is still
                // cleared.
                if (Radio79000.this.pendingTrackIndex >= 0) {
                    if (Radio79000.this.audioService.isStopped() || (Radio79000.this.audioService.isPaused() && !Radio79000.this.playlist.isSame(Radio79000.this.audioService.getPlaylist()))) {
                        Radio79000.this.playTrack(Radio79000.this.pendingTrackIndex);
                    }
                    // Both requests are cleared whether or not playback started, so each request
                    // is handled at most once.
                    Radio79000.this.pendingTrackIndex = -1;
                    Radio79000.this.pendingPlayFirst = false;
                } else if (Radio79000.this.pendingPlayFirst) {
                    Radio79000.this.playTrack(0);
                    Radio79000.this.pendingPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the audioService reference stays until onDestroy clears it.
            Radio79000.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it stores the reference and points the service
     * at this screen's cache file names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Radio79000.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio79000.this.cacheBound = true;
            // The current file is set before the screen's own cache file is loaded into the
            // service.
            Radio79000.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio79000.this.cacheService.loadFile("Radio79000_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio79000.this.cacheBound = false;
            Radio79000.this.cacheTask = null;
        }
    };
    /**
     * Blink driver for the paused state; start and stop are called from the service callback, the
     * receivers and onStop.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so
            // the surrounding layout does not jump while blinking.
            int visibility;
            if (Radio79000.this.timeCurrentView != null) {
                TextView textView = Radio79000.this.timeCurrentView;
                if (Radio79000.this.timeBlinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                Radio79000.this.timeBlinkOn = !Radio79000.this.timeBlinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and time once and reposts itself every 1000 ms while the service
     * reports playing, so the chain ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio79000.this.audioService != null) {
                // Without a seek bar only the time text is updated, and the next run is posted on
                // the time view.
                if (Radio79000.this.seekBar == null) {
                    int pos = Radio79000.this.audioService.getPosition();
                    // A position of -1 means the service has none, and the time shows 0:00.
                    if (pos != -1) {
                        Radio79000.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio79000.this.setTimeText("0:00");
                    }
                    if (Radio79000.this.audioService.isPlaying()) {
                        Radio79000.this.timeCurrentView.postDelayed(Radio79000.this.progressUpdater, 1000L);
                        return;
                    }
                    return;
                }
                // With a seek bar the position goes to the bar as well, and the next run is posted
                // on the bar.
                int pos2 = Radio79000.this.audioService.getPosition();
                Radio79000.this.seekBar.setProgress(pos2);
                if (pos2 != -1) {
                    Radio79000.this.setTimeText(TimeFormatter.format(pos2));
                } else {
                    Radio79000.this.setTimeText("0:00");
                }
                if (Radio79000.this.audioService.isPlaying()) {
                    Radio79000.this.seekBar.postDelayed(Radio79000.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities come from a resource string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio79000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type label reported to analytics for this screen.
        return "Radio";
    }

    // Brings the cache states of the playlist's tracks in line with the stored files and the player state.
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity whose playlist and services are read from the background thread.
         */
        Radio79000 host;

        /**
         * Walks the playlist, brings every cache entry in line with the stored files and with what
         * the player is doing, and returns a Boolean telling whether any entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.host.playlist;
            boolean changed = false;
            if (playlist != null && this.host.cacheService != null) {
                // Both cache settings are read once per run, so a setting changed during a run
                // takes effect on the next run.
                boolean readable = CacheSettings.isCacheEnabled();
                boolean writable = CacheSettings.isAutoDownloadEnabled();
                if (this.host.audioService != null) {
                    // When another playlist is playing, an empty item stands in as current, so no
                    // track of this playlist matches it.
                    boolean isCurrentPlaylist = this.host.playlist.isSame(this.host.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.host.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass so onStop's cancel stops the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.host.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if (this.host.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = this.host.cacheService.getCacheItem(uri);
                                // An entry marked cached whose file is missing, or whose cache is
                                // disabled, is marked as not downloaded.
                                if (cacheItem.cached) {
                                    if (!(readable && this.host.cacheFileExists(cacheItem.fileName))) {
                                        this.host.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (readable && this.host.cacheFileExists(cacheItem.fileName)) {
                                        this.host.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.host.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled, queued entries are started, but only
                                // for downloadable tracks that are not live streams.
                                if (writable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.host.cacheService.startDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.host.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as it is through continue.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        service = this.host.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.host.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.host.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.host.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only file presence is reconciled; playback states
                    // are left untouched.
                    int count = this.host.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.host.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.host.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = this.host.cacheService.getCacheItem(uri);
                                // A cached entry whose file is still present needs nothing and is
                                // skipped.
                                if (cacheItem.cached) {
                                    if (readable && this.host.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.host.cacheService.setDownloaded(uri, false);
                                } else {
                                    // Entries in any state other than DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (readable && this.host.cacheFileExists(cacheItem.fileName)) {
                                        this.host.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.host.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.host.playlist != null) {
                AudioCacheService service = this.host.cacheService;
            }
            // Without a playlist or cache service nothing changes and the result is false.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // The list is redrawn only for a run that finished uncancelled and changed something.
            if (!isCancelled() && result.booleanValue() && this.host.recyclerView != null) {
                RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives AudioService broadcasts and keeps the control bar and list in step with them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist.
            if (Radio79000.this.isPlayingCurrentPlaylist()) {
                if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                    String str = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                    // throws for null or any other text.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(str);
                    switch (state) {
                        // Preparing shows the service's now-playing text, shows the pause button
                        // and resets progress to zero before the new track starts.
                        case Preparing:
                            if (Radio79000.this.audioService != null) {
                                Radio79000.this.setTrackTitle(Radio79000.this.audioService.getNowPlayingText());
                            }
                            Radio79000.this.updatePlayPauseButtons(true);
                            // Leaving the paused state stops the blink and forces the time view
                            // visible, so it is never left hidden halfway through a blink.
                            if (Radio79000.this.blinkHelper != null && Radio79000.this.timeCurrentView != null) {
                                Radio79000.this.blinkHelper.stop();
                                Radio79000.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Radio79000.this.seekBar != null) {
                                Radio79000.this.seekBar.setProgress(0);
                            }
                            Radio79000.this.setTimeText("0:00");
                            break;
                        case Playing:
                            // Playing refreshes the whole now-playing area, which also restarts
                            // the progress updater.
                            Radio79000.this.updateNowPlayingUi();
                            Radio79000.this.updatePlayPauseButtons(true);
                            if (Radio79000.this.blinkHelper != null && Radio79000.this.timeCurrentView != null) {
                                Radio79000.this.blinkHelper.stop();
                                Radio79000.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts blinking the elapsed time.
                            Radio79000.this.updatePlayPauseButtons(false);
                            if (Radio79000.this.blinkHelper != null) {
                                Radio79000.this.blinkHelper.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up again because onStop sets the field to
                            // null.
                            if (Radio79000.this.seekBar == null) {
                                Radio79000.this.seekBar = (SeekBar) Radio79000.this.findViewById(R.id.seekbar);
                            }
                            if (Radio79000.this.seekBar != null) {
                                Radio79000.this.seekBar.setProgress(0);
                            }
                            Radio79000.this.setTimeText("0:00");
                            Radio79000.this.updatePlayPauseButtons(false);
                            if (Radio79000.this.blinkHelper != null && Radio79000.this.timeCurrentView != null) {
                                Radio79000.this.blinkHelper.stop();
                                Radio79000.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // A stopped player clears the title unless it already shows the
                            // no-track text.
                            if (Radio79000.this.statusText != null && !Radio79000.this.statusText.equals(Radio79000.this.getString(R.string.no_track))) {
                                Radio79000.this.setTrackTitle("");
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so row state matches the
                    // player.
                    RecyclerView.Adapter adapter = Radio79000.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                // A position broadcast moves the seek bar, when there is one, and the time; a
                // missing extra counts as 0.
                if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio79000.this.seekBar != null) {
                        int pos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                        Radio79000.this.seekBar.setProgress(pos);
                        Radio79000.this.setTimeText(TimeFormatter.format(pos));
                        return;
                    }
                    int pos2 = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    Radio79000.this.setTimeText(TimeFormatter.format(pos2));
                    return;
                }
                if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track text. A real text is blanked
                    // while the service is stopped and the title is not the no-track text,
                    // matching the Stopped branch.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Radio79000.this.audioService != null && Radio79000.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio79000.this.statusText != null && !Radio79000.this.statusText.equals(Radio79000.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio79000.this.getString(R.string.no_track);
                    }
                    Radio79000.this.setTrackTitle(nowPlayingText);
                    return;
                }
                // TRACK_CHANGED is accepted but causes nothing here; ERROR puts its message, when
                // present, into the title.
                if (!"net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        Radio79000.this.setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's answers to load, expand and save requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldSync;
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the result to the service is decided before the playlist field
                // is replaced, because afterwards isSame would compare against the new playlist.
                if (Radio79000.this.audioService != null && (Radio79000.this.audioService.getPlaylist() == null || Radio79000.this.audioService.getPlaylist().isSame(Radio79000.this.playlist))) {
                    shouldSync = true;
                } else {
                    shouldSync = false;
                }
                // Repeat and shuffle modes carry over from the old playlist (or the saved shuffle
                // mode) to the loaded one.
                Playlist.RepeatMode repeatMode = Radio79000.this.playlist != null ? Radio79000.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio79000.this.getPlaylistMode();
                // The manager passes the loaded playlist through its static slot rather than in
                // the intent.
                Playlist loaded = Radio79000_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Radio79000.this.playlist = loaded;
                    Radio79000.this.playlist.repeatMode = repeatMode;
                    Radio79000.this.playlist.shuffleMode = shuffleMode;
                    // The loaded playlist is matched to the service's current track, shown in the
                    // list and written back to the file.
                    Radio79000.this.syncAudioService(Radio79000.this.playlist);
                    Radio79000.this.updateAdapter();
                    Radio79000.this.savePlaylist();
                    if (shouldSync) {
                        Radio79000.this.audioService.setPlaylist(Radio79000.this.playlist);
                        Radio79000.this.audioService.playerType = 3;
                    }
                    // After a load the now-playing area is refreshed, and a service paused on this
                    // playlist resumes the time blink.
                    Radio79000.this.updateNowPlayingUi();
                    if (Radio79000.this.audioService != null && Radio79000.this.isPlayingCurrentPlaylist()
                            && Radio79000.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio79000.this.blinkHelper != null) {
                            Radio79000.this.blinkHelper.start();
                        }
                    }
                    return;
                }
                return;
            }
            // A playlist that could not be loaded is rebuilt from the resource arrays by expanding
            // it.
            if ("net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio79000.this.expandPlaylist();
                return;
            }
            // Handled like a load, without saving here, since the expand request already asks the
            // manager to save; the spinner stops even when no playlist came back.
            if ("net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio79000.this.audioService != null && (Radio79000.this.audioService.getPlaylist() == null || Radio79000.this.audioService.getPlaylist().isSame(Radio79000.this.playlist))) {
                    shouldSync = true;
                } else {
                    shouldSync = false;
                }
                Playlist.RepeatMode repeatMode2 = Radio79000.this.playlist != null ? Radio79000.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = Radio79000.this.getPlaylistMode();
                Playlist loaded2 = Radio79000_PlaylistManager.getLoadedPlaylist();
                if (loaded2 != null) {
                    Radio79000.this.playlist = loaded2;
                    Radio79000.this.playlist.repeatMode = repeatMode2;
                    Radio79000.this.playlist.shuffleMode = playlistMode;
                    Radio79000.this.syncAudioService(Radio79000.this.playlist);
                    Radio79000.this.updateAdapter();
                    if (shouldSync) {
                        Radio79000.this.audioService.setPlaylist(Radio79000.this.playlist);
                        Radio79000.this.audioService.playerType = 3;
                    }
                }
                Radio79000.this.stopRefreshSpinner();
                return;
            }
            // SAVED needs nothing; of the ERROR statuses only ERROR_EXPANDING needs action,
            // stopping the spinner. The STATUS extra must name a PlaylistStatus constant or
            // valueOf throws.
            if (!"net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Radio79000.this.stopRefreshSpinner();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is delegated to the shared checker with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foreColor) {
        // A swatch of -1 leaves the controls' previous background; the foreground colour is
        // applied either way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(foreColor);
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        // PHONE_TYPE_NONE is reported by devices without a voice radio, which is what
        // setAsRingtone turns into the ringtone-on-Wi-Fi message.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A foreColor of -1 means the colour is taken from the toolbar theme's text colour; if that
     * theme attribute is missing, baseColor keeps its previous value. The resulting colour then
     * tints the play, pause and stop icons and the title and time texts.
     */
    private void applyThemeColors(int foreColor) {
        if (foreColor == -1) {
            int attrId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                int contrast = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
                foreColor = contrast;
                this.baseColor = contrast;
            }
        } else {
            this.baseColor = foreColor;
        }
        // tintColor starts equal to baseColor and is replaced by the themed tint only when the
        // toolbar theme attribute exists.
        this.tintColor = this.baseColor;
        int attrId2 = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (attrId2 != 0) {
            this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attrId2), this.baseColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and alpha and replaces its colour with baseColor.
            play.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.baseColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.baseColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean waitingForTrackInfo;
        // The super call comes first so the layout is in place before any view is looked up below.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio79000_activity_title);
        // The control bar is inflated from radio_controls into the ViewStub before the buttons are
        // looked up, since they only exist after inflation.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                // A failed inflation takes no space.
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if the field is still empty, and gets this activity as its
        // click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not change its own size,
        // which lets it skip relayout on item changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        // Restores the track info dialog's content, the title text and the refresh-spinner flags
        // saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            waitingForTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = waitingForTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a lookup was interrupted, which counts as waiting for
            // track info even if the dialog was not shown yet.
            if (this.pendingTrackInfoItem != null) {
                waitingForTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is written straight back to the view.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.spinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            waitingForTrackInfo = false;
        }
        Intent i = getIntent();
        if (i != null) {
            // AutoPlayTrack asks for a track to start once the service is bound; -1 when absent.
            this.pendingTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        this.pendingPlayFirst = false;
        // If the manager is already loading or expanding, no second request is sent; a fresh start
        // only works out the refresh flags, and the spinner runs while an expansion is under way.
        if (Radio79000_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio79000_track_types, R.array.Radio79000_track_files);
            }
            if (Radio79000_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // An expandable playlist is loaded from its JSON file with a maximum age of 86400000
            // ms (one day), or 0 while track info is shown or awaited; the answer arrives as a
            // PLAYLIST_* broadcast.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio79000_track_types, R.array.Radio79000_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !waitingForTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built at once from the resource arrays, with the
                // saved shuffle mode and repeat off, and shown without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio79000/radio_playlist_408352_260045_79000";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio79000_track_files, R.array.Radio79000_track_titles, R.array.Radio79000_track_descriptions, R.array.Radio79000_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.className = getClass().getName();
                this.playlist = withTracks.build();
                updateAdapter();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is set to always show as an action with the share icon.
        if (this.shareMenuShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; a spinner requested before the menu existed
        // is started now that the item does.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.spinnerPending) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its callback no longer reaches this activity, and
        // the service reference is dropped.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here, and the shuffle items, fall through to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop is sent as an intent to the service's own class with its stop action.
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // Refresh saves the list position and state, then rebuilds the playlist through
                // the manager.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // The shared text prefers the service's current track: listening_to with the
                // now-playing text (unless empty or the no-track text), followed by a space and
                // the uri for remote items. Example: text T and remote uri U give listening_to(T)
                // + " " + U.
                String trackName = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem url = this.audioService.getCurrentItem();
                    if (url != null && url.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + url.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackName = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // With nothing to describe, the text names the app.
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", trackName);
                startActivity(sendIntent);
                break;
            case R.id.goto_current_track:
                // This item only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Repeat items need a playlist; without one they go to the superclass. The mode is set
            // without a toast.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode rmode = Playlist.RepeatMode.OFF;
                    setRepeatMode(rmode, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode rmode2 = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rmode2, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode rmode3 = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rmode3, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            // Shuffle items set the mode without a toast and then still pass the item to the
            // superclass.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode smode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(smode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode smode2 = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(smode2, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the long-press menu for one row. Every entry carries the row position as its item id
     * and the action as its group id: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem item = this.playlist.getItem(pos);
            if (item != null) {
                // The info entry exists only for a real item; a null item gets a generic header
                // instead.
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also requires a telephony device, so Wi-Fi-only devices never see it.
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position given in onCreateItemContextMenu; -1 marks an item that
        // is not a row action.
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and opens progress dialog 3, whose onPrepareDialog starts the
        // lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem docUrl = this.playlist.getItem(pos);
                if (docUrl != null) {
                    docUrl.type.isLiveStream();
                    this.pendingTrackInfoItem = docUrl;
                    showDialog(3);
                }
            }
            return true;
        }
        // Playing, pausing and stopping a track also report the analytics event.
        boolean reportEvent = false;
        boolean stateChanged = false;
        switch (groupId) {
            // Ringtone, notification and alarm need write-settings access first; with it,
            // applyRingtoneAfterPermission goes on to the storage check, otherwise the user is
            // sent to the settings screen and onActivityResult resumes the flow.
            case 1:
                if (this.ringtoneAllowed) {
                    if (hasWriteSettingsPermission()) {
                        applyRingtoneAfterPermission(1, pos);
                        return true;
                    }
                    requestWriteSettingsPermission(1, pos);
                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (hasWriteSettingsPermission()) {
                        applyRingtoneAfterPermission(2, pos);
                        return true;
                    }
                    requestWriteSettingsPermission(2, pos);
                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (hasWriteSettingsPermission()) {
                        applyRingtoneAfterPermission(3, pos);
                        return true;
                    }
                    requestWriteSettingsPermission(3, pos);
                    return true;
                }
                break;
            // Share builds the text for the chosen row; missing playlist or item shows an error
            // instead of the chooser.
            case 4:
                if (this.shareAllowed) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(pos);
                        if (audioItem != null) {
                            String trackName = buildNowPlayingText(audioItem);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // Downloads the track and plays it afterwards: a play intent for AudioService is
            // wrapped as a PendingIntent and given to the download as its autoplay action. Live
            // streams and items that are not downloadable are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem2 = this.playlist.getItem(pos);
                    if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents with equal intents and equal codes are shared, so reusing
                        // a code could tie the play and load requests together.
                        int reqCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem2.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio79000_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                        }
                        // The playlist load intent travels inside the play intent as a
                        // PendingIntent, so the service can have the playlist loaded from its file
                        // before playing.
                        Intent loadIntent = Radio79000_PlaylistManager.createLoadIntent(this, "Radio79000_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                        // Without a PendingIntent the download is not started and an error is
                        // shown.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the download is
                        // requested by starting AudioCacheService with the same uri and autoplay
                        // data.
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem2.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem2.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        reportEvent = true;
                    }
                }
                break;
            // Downloads the track without playing it, through the bound cache service or a
            // DOWNLOAD intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem3 = this.playlist.getItem(pos);
                    if (audioItem3 != null && audioItem3.isDownloadable() && !audioItem3.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(audioItem3.uri);
                            return true;
                        }
                        Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem3.uri);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the item falls
            // through to the final return true.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem4 = this.playlist.getItem(pos);
                    if (audioItem4 != null) {
                        this.cacheService.cancelDownload(audioItem4.uri);
                        return true;
                    }
                }
                break;
            // Both groups start the chosen track.
            case 14:
            case 15:
                playTrack(pos);
                reportEvent = true;
                break;
            // Pause and stop act only on the service's current track of this playlist.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(pos)) {
                    this.audioService.playerType = 3;
                    this.audioService.setResumeRequested(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(pos)) {
                    this.audioService.playerType = 3;
                    this.audioService.setResumeRequested(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Reset clears the saved progress of the track. For the service's current track the
            // player position is reset as well; for other tracks only the cache progress is
            // cleared, which needs the cache service. The list is redrawn when anything changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(pos)) {
                        this.audioService.playerType = 3;
                        this.audioService.setResumeRequested(false);
                        this.audioService.resetPosition();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getTrackUri(pos), 0);
                        }
                        stateChanged = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getTrackUri(pos), 0);
                        stateChanged = true;
                    }
                    if (stateChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound cache service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem5 = this.playlist.getItem(pos);
                    if (audioItem5 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem5.uri);
                            return true;
                        }
                        Intent intent2 = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem5.uri);
                        startService(intent2);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (reportEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind happens once per started period; onServiceConnected then reconciles the
        // playlist.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent svcIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            // Binding creates the service if it is not running.
            bindService(svcIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so a later onStart registers it again.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter2);
            }
        }
        // The playlist receiver must be registered before any manager answer arrives, otherwise
        // loads started in onCreate go unnoticed.
        if (this.playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter3);
            }
        }
        // Refreshes the control bar from the service if it is already bound.
        updateNowPlayingUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are written to the activity's preferences whenever
        // the screen leaves the foreground.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, returning to the screen refreshes the ad and the playlist:
        // an EXPANDED status expands again, a SAVED status reloads with a one-day maximum age, and
        // any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio79000_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set, because onCreate treats its presence as an
        // interrupted lookup.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the dialog's view exists and is shown;
        // otherwise the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.spinnerPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Radio79000_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTaskRef != null) {
            this.cacheTaskRef.cancel(true);
            this.cacheTaskRef = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Blinking stops, the time is left visible and the progress chain is removed so nothing
        // posts to views after the stop.
        this.blinkHelper.stop();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        // The cached views are dropped so they are looked up again on the next use.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before handing the retained object to the superclass.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Collapses the refresh item's action view and forgets any pending spinner request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.spinnerPending = false;
    }

    /**
     * Expands the refresh item's action view; without the item the request is remembered in
     * spinnerPending and carried out in onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.spinnerPending = false;
        } else {
            this.spinnerPending = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. With the permission granted, a pending request goes on
        // to the storage check; without it, the request is dropped.
        if (requestCode == 50) {
            if (hasWriteSettingsPermission()) {
                if (this.pendingRequestType != -1 && this.pendingItemIndex != -1) {
                    applyRingtoneAfterPermission(this.pendingRequestType, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the request type passed to requestPermissions. Alarm, request type
        // 3, is set as ringtone type 4, the value getRingtoneTypeName accepts for alarm sounds.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Any answer, granted or not and even for other request codes, ends the pending request.
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Shows pause and hides play only when the argument is true and the service holds this
     * playlist; otherwise play is shown and pause hidden. GONE lets the visible button take the
     * freed space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show;
        if (playing && isPlayingCurrentPlaylist()) {
            show = true;
        } else {
            show = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; a null value counts as not
     * new.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the service reports exists.
     */
    private boolean cacheFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Called by the lookup callbacks with the result. The pending fields are cleared at once; the
     * dialog work is posted to the handler so it runs on the activity's thread: the progress
     * dialog is removed, the fields are filled, the scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio79000.this.removeDialog(3);
                    Radio79000.this.applyTrackInfo(item, info);
                    Radio79000.this.trackInfoScrollY = 0;
                    Radio79000.this.showingTrackInfo = true;
                    Radio79000.this.showDialog(2);
                    Radio79000.this.isNewHtml(item.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        String artist;
        String shoutcast;
        // Null or empty info gives only the item title and no stream section.
        if (info == null || info == TrackInfo2.empty()) {
            shoutcast = "";
            artist = item.title;
        } else {
            // With info, the song title follows the item title after two line separators, and the
            // stream section lists status, current and unique listeners, peak, maximum and bitrate
            // on separate lines. A status of 0 reads as offline, anything else as online.
            String delimiter = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                artist = item.title + delimiter + delimiter + info.getSongTitle();
            } else {
                artist = item.title;
            }
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + delimiter + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + delimiter + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + delimiter + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        this.trackInfoTitle = artist;
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked, so their dialog sections stay hidden; the
        // description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Makes the position current in the playlist, then, if the adapter has an item there and the
     * service is bound, gives the service this playlist and starts its play action for that index.
     * Without a service only the current index changes.
     */
    private void playTrack(int pos) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setResumeRequested(false);
            Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            svcIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", pos);
            startService(svcIntent);
            // Nulling the title view makes updateNowPlayingUi write the new track's title.
            this.trackTitleView = null;
            // When the service is not bound yet, binding is also requested and the UI update waits
            // for onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(svcIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text survives in the saved
        // state.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        // The time view is looked up on first use and after onStop clears it.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * Accepts 1 (ringtone), 2 (notification sound) and 4 (alarm sound); 3 and any other value
     * throw IllegalArgumentException, which is why callers turn request type 3 into 4.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    /**
     * Builds the share text for one item: the title with album, artist and year in parentheses,
     * each part present only when non-empty, then a space and the uri for remote items. Example:
     * title T, album A, no artist, year Y gives "T (A, Y)". Without a title the uri alone is used;
     * the result is always passed through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String title2 = title + " (";
                    if (hasAlbum) {
                        title2 = title2 + album;
                        if (hasArtist) {
                            title2 = title2 + ", " + artist;
                        }
                        if (hasYear) {
                            title2 = title2 + ", " + year;
                        }
                    } else if (hasArtist) {
                        title2 = title2 + artist;
                        if (hasYear) {
                            title2 = title2 + ", " + year;
                        }
                    } else if (hasYear) {
                        title2 = title2 + year;
                    }
                    title = title2 + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    nowPlaying = title + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load the playlist JSON file, no older than maxAgeMillis;
        // the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent svcIntent = new Intent("net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.action.LOAD", null, this, Radio79000_PlaylistManager.class);
        svcIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio79000_playlist.json");
        svcIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
    }

    /**
     * Creates the list adapter on the first call and rebinds it to the current playlist
     * afterwards, restores the saved scroll position, then handles any pending auto-play.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio79000));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is the first fully visible row saved by savePlaybackState; 0 when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Like onServiceConnected, the pending request is acted on only once both playlist and
        // service exist; whichever of the two runs first with both available consumes it.
        if (this.playlist != null && this.audioService != null) {
            if (this.pendingTrackIndex >= 0) {
                boolean isSync = this.playlist.isSame(this.audioService.getPlaylist());
                // Parsed as stopped OR (paused AND not the same playlist), so a player running
                // this or another playlist is not interrupted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSync) {
                    playTrack(this.pendingTrackIndex);
                }
                this.pendingTrackIndex = -1;
            } else {
                // Without any pending request nothing else happens and pendingPlayFirst stays as
                // it is.
                if (!this.pendingPlayFirst) {
                    return;
                }
                boolean isSync2 = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSync2) {
                    playTrack(0);
                }
            }
            this.pendingPlayFirst = false;
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager: an empty playlist with
     * the current shuffle mode and repeat off goes into the manager's static slot, the array ids
     * go in the intent, and the manager saves after expanding. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent("net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio79000_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio79000/radio_playlist_408352_260045_79000";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio79000_PlaylistManager.setLoadedPlaylist(expander.build());
        svcIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio79000_track_files);
        svcIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio79000_track_titles);
        svcIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio79000_track_descriptions);
        svcIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio79000_track_types);
        svcIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio79000_playlist.json");
        svcIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        startRefreshSpinner();
    }

    /**
     * Shows a message with OK and Cancel; dismissing it without a button calls the cancel
     * listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second permission step for ringtone, notification and alarm: records the request, then needs
     * external storage write access. Without it, a rationale dialog or a direct request follows,
     * using the request type as request code for onRequestPermissionsResult. With it, the sound is
     * set at once and the pending request is cleared.
     */
    private void applyRingtoneAfterPermission(int requestType, int position) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any other value is treated as a refusal.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio79000.this.pendingRequestType = -1;
                                Radio79000.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio79000.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio79000.this.pendingRequestType);
                                return;
                            default:
                                Radio79000.this.pendingRequestType = -1;
                                Radio79000.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio79000.this.pendingRequestType = -1;
                        Radio79000.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request type 3 (alarm) maps to ringtone type 4; the other two keep their number.
        switch (requestType) {
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Before Android M there is no runtime write-settings permission to check, so the answer is
     * true.
     */
    private boolean hasWriteSettingsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First permission step: records the request and explains the need; OK opens the system screen
     * for this package's write-settings access, and its result returns to onActivityResult with
     * request code 50. Any other answer drops the request.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio79000.this.pendingRequestType = -1;
                        Radio79000.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permIntent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                        Radio79000.this.startActivityForResult(permIntent, 50);
                        return;
                    default:
                        Radio79000.this.pendingRequestType = -1;
                        Radio79000.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio79000.this.pendingRequestType = -1;
                Radio79000.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows its own message. Otherwise SetRingtoneService gets the item, the playlist
     * folder and the type, and reports back by local broadcast.
     */
    private void setAsRingtone(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent svcIntent = new Intent(this, SetRingtoneService.class);
                    svcIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                    svcIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    svcIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(svcIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Handles the control bar buttons; every action that needs the service does nothing while it
     * is not bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play gives the service this playlist and starts its current track, or index 0
            // without a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    svcIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            }
            if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            }
            if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            }
            // Previous and next go through the service when it holds this playlist; otherwise only
            // the playlist's current index moves and the list is redrawn, without starting
            // playback.
            if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // The shuffle indicator flips between SEQUENTIAL and SHUFFLE, announcing the new mode.
            if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            }
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing
            // playlist or mode counts as OFF.
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while a lookup runs.
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView for onPrepareDialog and for saving
                // the scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way ends showingTrackInfo, so later saves no
                        // longer record a scroll offset.
                        Radio79000.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio79000.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup and removes the dialog,
                // so the next showDialog(3) builds it anew and starts a new lookup.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog2) {
                        if (Radio79000.this.pendingTask != null) {
                            Radio79000.this.pendingTask.cancel(true);
                            Radio79000.this.pendingTask = null;
                            Radio79000.this.pendingTrackInfoItem = null;
                            Radio79000.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section with empty text hides its heading, divider and text. The early
        // returns mean the saved scroll position is restored only when a description is shown.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // An empty or missing title shows the no-title text instead.
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The scroll is posted so it runs after the new text has been
                                    // laid out; scrolling right away would be limited by the old
                                    // content height.
                                    scrollView.scrollTo(0, Radio79000.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            return;
        }
        // Preparing dialog 3 starts the lookup for the pending item; the task's listener later
        // calls showTrackInfo.
        if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // For live streams a stream info task runs only when the uri is new to isNewHtml;
                // otherwise empty info is shown straight away.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask2.ResultCallback streamClient = new Radio79000StreamInfoCallback(this, item);
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(streamClient);
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                TrackInfoListener client = new Radio79000TagInfoListener(this, item);
                // Asset tracks are read through a file descriptor at folder/uri, or at the bare
                // uri when the playlist has no folder. Example: folder radio and uri a.mp3 give
                // radio/a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(client);
                    this.pendingTask = assetInfoTask;
                    try {
                        String aFile = item.uri;
                        String aFolder = this.playlist != null ? this.playlist.folder : null;
                        String path = aFolder != null && !"".equals(aFolder) ? aFolder + "/" + aFile : aFile;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio79000BlankTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Other tracks are looked up from their uri by a stream info task.
                StreamInfoTask streamInfoTask = new StreamInfoTask(client);
                this.pendingTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item an error runnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new Radio79000TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, since the
     * manager takes it from there.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("net.mivorio.dev260045.app408352.Radio79000.PlaylistManager.action.SAVE", null, this, Radio79000_PlaylistManager.class);
        svcIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio79000_playlist.json");
        Radio79000_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(svcIntent);
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, 0 when there is none, plus the playlist's player
        // state name and current index; commit writes synchronously before returning.
        if (this.layoutManager != null) {
            int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * This file is shared by name, unlike getPreferences, which is per
     * activity.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores it under REPEAT_MODE; a
     * null or empty message means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A PLAYLIST_MODE stored in preferences wins; otherwise the playlist's mode, then the
     * service's, then SEQUENTIAL. A stored value must name a ShuffleMode constant or valueOf
     * throws.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Hands forPlaylist to the service while keeping its current track. If the service holds
     * another instance of the same playlist, the current index is carried over, or searched for by
     * the service's current item and then by its uri, and the player state is copied. A service
     * holding a different playlist is left unchanged.
     */
    private void syncAudioService(Playlist forPlaylist) {
        if (this.audioService != null && forPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.equals(this.playlist)) {
                    if (!serviceList.isSame(forPlaylist)) {
                        return;
                    }
                    int newTrackIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only if its item is the service's current
                    // item. Example: index 3 no longer matches, the current item is found at 5 in
                    // forPlaylist, so 5 becomes current.
                    if (newTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(newTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = this.audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            newTrackIndex = forPlaylist.indexOf(serviceAudioItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = forPlaylist.indexOf(serviceAudioItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index that was not found stays unapplied, keeping forPlaylist's own
                    // current index.
                    if (forPlaylist.isValidIndex(newTrackIndex)) {
                        forPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                forPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(forPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, and stores
     * it under PLAYLIST_MODE so getPlaylistMode returns it later.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * True when the bound service holds the same playlist as the activity, whatever its playback
     * state.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes the control bar only while the service holds this playlist. The title is rewritten
     * only when its view field is null, the time comes from the service position, and the progress
     * chain is restarted while playing; removing it first keeps a single chain running.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
}
