/*
 * Shows a playlist of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, keeping the play, pause, title and elapsed-time views in step with it. The service
 * is bound in onStart and unbound in onStop. Over the same span three receivers registered with
 * LocalBroadcastManager pass service state, position, text and playlist-manager results back to
 * the views. Service updates are acted on only while isPlayingCurrentPlaylist holds. The playlist
 * is either built from resource arrays in onCreate or, when expandable, loaded, expanded and saved
 * by Radio78932_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * service. Context menu entries open a track info dialog, set ringtones behind storage and
 * write-settings permission checks, share text, and drive AudioCacheService downloads.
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

/**
 * Activity to display a list of audio files to download and play.
 */
public class Radio78932 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate.
     * It is also compared with the R.string.no_track text so that a stop or an empty now-playing
     * update does not wipe that placeholder.
     */
    private String statusText;

    /**
     * -1 means not read yet; onCreate fills it from AppInfo.getAccentColor. It is passed to
     * AppInfo.getAppName when building the fallback share text.
     */
    private int accentColor = -1;

    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared in onDestroy. It is null
     * before the first connection, so callers test it directly or go through
     * isPlayingCurrentPlaylist, which returns false when it is null.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Toolbar primary color delivered by onToolbarSwatchReady; it is also painted as the controls'
     * background.
     */
    private int toolbarColor;

    private Playlist playlist;
    /**
     * Row index waiting for a ringtone action while a permission dialog or the write-settings
     * screen is open; -1 means none. It is paired with pendingRequestType, and both are reset
     * together once the action runs or is declined.
     */
    private int ringtoneItemIndex = -1;
    /**
     * Request code of the waiting ringtone action: 1 ringtone, 2 notification sound, 3 alarm
     * sound. It doubles as the runtime permission request code, so onRequestPermissionsResult can
     * tell which action to resume.
     */
    private int pendingRequestType = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so quickly repeated shuffle or repeat messages replace
     * each other's text instead of queuing separate toasts.
     */
    private Toast toast = null;

    /**
     * Tint applied to the play, pause and stop icons and to the title and time text. It starts at
     * a fixed constant until applyToolbarColors replaces it with a theme-derived or supplied
     * color.
     */
    private int themeColor = -536870913;
    /**
     * Secondary text color computed in applyToolbarColors from the toolbar theme, falling back to
     * themeColor.
     */
    private int toolbarTextColor = -536870913;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop. It
     * is read together with serviceBinding to avoid binding twice.
     */
    private boolean serviceBound = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which menu groups
     * onContextItemSelected acts on. As initialized, only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Optional view: code branches on whether it exists. onStop nulls it, and the Stopped branch
     * of the receiver looks it up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Next visibility the blink runnable gives the time view; it flips on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so posted runnables run on the main thread. This
     * lets showTrackInfo and the track info lookup paths hand dialog work back from other threads.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once by whichever of onServiceConnected or setupAdapter first finds both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef reference may already
            // be empty, which is why audioService is null-checked on the following lines.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Shows the current position and title at once if the service is already playing this
            // playlist; otherwise updateProgressUi returns without touching the views.
            updateProgressUi();

            // A reconnect while this playlist is paused restarts the blinking of the elapsed time,
            // matching what the Paused broadcast does.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that matches
            // ours, the activity adopts the service's instance so the list shows the service's
            // current state. If the service holds none or an empty one, ours is handed over. A
            // non-empty, non-matching service playlist is left playing untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoAdvance(false);
                }

                // Plays the requested row only when the service is stopped, or paused on a
                // different playlist, so a running session is not interrupted. Example:
                // AutoPlayTrack 2 while the service is paused on this same playlist plays nothing,
                // but the request is still cleared. The return skips the autoPlayPending check.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Fallback autoplay of the first row, consumed in the same way as autoPlayTrack.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    /**
     * On connection, the cache service is pointed at "audio_cache.dat" and asked to load
     * "Radio78932_cache.dat". On disconnect, the flag and cacheProgressTracker are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Radio78932_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheProgressTracker = null;
        }
    };

    /**
     * Each BlinkTimer tick toggles the elapsed-time view between visible and invisible, making it
     * flash while paused. Callers stop the timer and then force the view visible, so it cannot be
     * left hidden halfway through a blink.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and shows it on the seek bar if one exists, otherwise only in the
     * time text. A position of -1 shows "0:00". The runnable re-posts itself every 1000 ms only
     * while the service reports playing, so it dies out on its own after pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        // Here the seek bar is given the -1 position unchanged, while the text
                        // falls back to "0:00".
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    // Without a seek bar the ticker is re-posted on the time view, the same view
                    // updateProgressUi and onStop use to post and remove it.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog is open. It is saved in the bundle; onCreate uses it to
     * shorten the playlist load age, and onPrepareDialog uses it to fill the dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog, saved and restored so a rotation
     * keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfoText, saved and restored through the bundle,
     * and read by onPrepareDialog. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * read when onPrepareDialog starts the lookup, and cleared when the result is shown or the
     * lookup is cancelled. It is saved as a Parcelable under "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup. It is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * URL that hasNewTrackInfo compares against to skip a repeat stream lookup. It is volatile so
     * a write from another thread is seen by the main thread, and it is kept across recreation in
     * the bundle.
     */
    volatile String lastBadHtml;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered in onStart for the service's state, position, now-playing text, track and error
     * broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the current playlist is not the one we are playing, then bail out
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state extra is turned into an enum with valueOf, which throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing.
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(
                                    net.mivorio.dev260045.app408352.R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // On stop the title is cleared unless it already shows the no-track
                        // placeholder, which stays visible.
                        if (statusText != null) {
                            if (!statusText.equals(
                                    getString(net.mivorio.dev260045.app408352.R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // While preparing, the title comes from the service, the pause button is shown
                    // if this playlist is the service's, and the time is reset with blinking
                    // stopped.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing restarts the once-per-second progress ticker through
                        // updateProgressUi and stops any blinking left over from a pause.
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so per-row playback indicators follow the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar if we have one
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    // Position updates arrive as an int extra defaulting to 0, so a missing extra
                    // shows as the start of the track.
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    // Update the time text if we don't have a seekbar
                    int seekPosition = intent.getIntExtra(
                            "net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            }
            else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the statusText field, so the field is reached as
                // Radio78932.this.statusText. An empty text becomes the no-track placeholder. A
                // non-empty text that arrives while the service is stopped is blanked, unless the
                // title currently shows the placeholder. Example: stopped, title "Song A",
                // incoming "Song B" gives an empty title.
                String statusText = intent.getStringExtra(
                        "net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = getString(net.mivorio.dev260045.app408352.R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (Radio78932.this.statusText != null) {
                            if (!Radio78932.this.statusText.equals(
                                    getString(net.mivorio.dev260045.app408352.R.string.no_track))) {
                                statusText = "";
                            }
                        }
                    }
                }
                setTrackTitle(statusText);

            }
            else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a missing message leaves the
                // title as it was.
                String message = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set only by cacheConnection. When it is null, the cache menu actions fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;

    private CacheLoader cacheProgressTracker;

    /**
     * True when the track resource arrays make an expandable playlist. That makes the playlist go
     * through Radio78932_PlaylistManager, get saved in onStop and be refreshed in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first row is autoplayed once the service and playlist are both present.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh action item, kept by onCreateOptionsMenu only when needRefreshAction is set.
     * startRefreshProgress and stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * then starts it, and the flag survives recreation in the bundle.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(
            net.mivorio.dev260045.app408352.R.array.activity_000_classes);
    }

    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's load, expand, save and error results and swaps the new
     * playlist into the list and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio78932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist = null;
                boolean rebindServiceToPlaylist = false;
                // The repeat mode is read from the outgoing playlist before it is replaced; with
                // no playlist it defaults to OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // The service is re-pointed only when it holds no playlist or one matching the
                // outgoing playlist. A service playing an unrelated playlist keeps it.
                if (audioService != null) {
                    newPlaylist = audioService.getPlaylist();
                    if ((newPlaylist == null) || (newPlaylist.matches(playlist))) {
                        rebindServiceToPlaylist = true;
                    }
                }
                // Read before the playlist field changes, because getPlaylistShuffleMode falls
                // back to the current playlist's mode when no preference is saved.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                // The loaded playlist is handed over through the manager's static accessor rather
                // than in the broadcast; null leaves the current playlist unchanged.
                newPlaylist = Radio78932_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The repeat mode is carried over from the previous playlist, and the shuffle
                    // mode from getPlaylistShuffleMode().
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncs the service's current index into the new playlist before the adapter
                    // shows it, so the playing row stays highlighted.
                    syncPlaylist(Radio78932.this, playlist);

                    setupAdapter();
                    // The freshly loaded playlist is saved back right away, now with the
                    // carried-over repeat and shuffle modes.
                    savePlaylist();

                    if (rebindServiceToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app408352.Radio78932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt by expanding the
                // resource arrays.
                refreshPlaylist();
            }
            else if ("net.mivorio.dev260045.app408352.Radio78932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist. No save is started here, since
                // refreshPlaylist asks the manager to save after expanding. The spinner is stopped
                // even when no playlist came back.
                Playlist newPlaylist = null;
                boolean rebindServiceToPlaylist = false;
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                if (audioService != null) {
                    newPlaylist = audioService.getPlaylist();
                    if ((newPlaylist == null) || (newPlaylist.matches(playlist))) {
                        rebindServiceToPlaylist = true;
                    }
                }
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                newPlaylist = Radio78932_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Radio78932.this, playlist);

                    setupAdapter();

                    if (rebindServiceToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();

            }
            else if ("net.mivorio.dev260045.app408352.Radio78932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app408352.Radio78932.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra(
                        "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The status extra is parsed with valueOf, so an unknown name throws. Only
                    // ERROR_EXPANDING has a visible effect: it stops the refresh spinner. The
                    // saving and loading errors are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(value);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Set a track of the playlist as ringtone, notification sound or alarm sound.
     *
     * @param selectedItem The index of the selected track.
     * @param ringtoneType The ringtone type: 1 ringtone, 2 notification sound, 4 alarm sound.
     */
    private void setRingtoneFromItem(int selectedItem, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist exists, the index is valid,
        // the item is not a live stream, and a ringtone (type 1) is only set on a device with
        // telephony. Each failure shows a toast. On success SetRingtoneService is started with the
        // item, the playlist folder and the type.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedItem)) {
                    item = playlist.getItem(selectedItem);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(net.mivorio.dev260045.app408352.R.string
                                        .unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!isPhone() && (ringtoneType == 1)) {
                        Toast.makeText(this,
                                net.mivorio.dev260045.app408352.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
                else {
                    Toast.makeText(this,
                            net.mivorio.dev260045.app408352.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, net.mivorio.dev260045.app408352.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(net.mivorio.dev260045.app408352.R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps ringtone types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, so callers translate request code 3 into type 4
     * before getting here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = net.mivorio.dev260045.app408352.R.string.ringtone;
                    break;
                case 2:
                    nameId = net.mivorio.dev260045.app408352.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            nameId = net.mivorio.dev260045.app408352.R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Display a list of audio tracks.
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(net.mivorio.dev260045.app408352.R.string.Radio78932_activity_title);

        // The controls layout is inflated into the music_controls stub. With NO_ID as the inflated
        // id, ViewStub leaves the inflated root with the id from radio_controls.
        ViewStub stub = findViewById(
                net.mivorio.dev260045.app408352.R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(net.mivorio.dev260045.app408352.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play, pause and stop buttons all route to onClick, which dispatches on the view id.
        // Missing buttons are skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(net.mivorio.dev260045.app408352.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(net.mivorio.dev260045.app408352.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(net.mivorio.dev260045.app408352.R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(net.mivorio.dev260045.app408352.R.id.recycler);
        // Row changes do not resize the RecyclerView, so it can skip relayout of itself on adapter
        // updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        Intent intent;
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the dialog was open or a lookup was in flight.
        // Below, it makes an expandable playlist load with a zero max age instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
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

            // Restores the spinner request and the menu flags, so onCreateOptionsMenu rebuilds the
            // same refresh state after rotation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        intent = getIntent();
        if (intent != null) {
            // -1 when the launcher gave no row to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            boolean startedFromNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }

        autoPlayPending = false;

        // Unless the manager loads or expands, expandable playlists load from the saved file,
        // while fixed ones are built from the resource arrays right here.
        if (!Radio78932_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                net.mivorio.dev260045.app408352.R.array.Radio78932_track_types,
                net.mivorio.dev260045.app408352.R.array.Radio78932_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it is 0 when the activity is
                // coming back to show or fetch track info. The value is passed to the manager as
                // MAX_AGE_MILLISECS.
                long maxPlaylistAge = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxPlaylistAge);
            }
            else {
                // A fixed playlist is built here from the files, titles, descriptions and types
                // arrays. It uses automatic expand mode, the saved shuffle mode and repeat OFF,
                // and it is owned by this class.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio78932/radio_playlist_408352_260045_78932";
                expander = expander.addTracks(this,
                        net.mivorio.dev260045.app408352.R.array.Radio78932_track_files,
                        net.mivorio.dev260045.app408352.R.array.Radio78932_track_titles,
                        net.mivorio.dev260045.app408352.R.array.Radio78932_track_descriptions,
                        net.mivorio.dev260045.app408352.R.array.Radio78932_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                expander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                expander.repeatMode = repeatMode;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        }
        else {
            // On a fresh start the flags are recomputed; on recreation the values restored from
            // the bundle are kept. If the manager is expanding, the spinner is restarted.
            if (savedInstanceState == null) {
                //The activity is not restoring state
                playlistExpandable = Playlist.isExpandable(this,
                        net.mivorio.dev260045.app408352.R.array.Radio78932_track_types,
                        net.mivorio.dev260045.app408352.R.array.Radio78932_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio78932_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(
                net.mivorio.dev260045.app408352.R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the control colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * A color of -1 means "derive from the toolbar_theme attribute". If that attribute resolves to
     * 0, themeColor keeps its previous value. An opaque white passed in equals -1 as an ARGB int
     * and is treated the same way. The result tints the play, pause and stop icons and colors the
     * title and time text.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttribute(this,
                    net.mivorio.dev260045.app408352.R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }

        toolbarTextColor = themeColor;
        int themeResId = ThemeUtils.resolveThemeAttribute(this,
                net.mivorio.dev260045.app408352.R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeResId), themeColor);
        }

        ImageView playView = (ImageView)findViewById(net.mivorio.dev260045.app408352.R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(net.mivorio.dev260045.app408352.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(net.mivorio.dev260045.app408352.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView timeView = (TextView)findViewById(net.mivorio.dev260045.app408352.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView)findViewById(net.mivorio.dev260045.app408352.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, a rationale
     * dialog or a direct request is shown, and the action resumes in onRequestPermissionsResult
     * under the same request code. If it is granted, the action runs now, mapping request 1, 2, 3
     * to ringtone type 1, 2, 4, and the pending state is cleared.
     */
    private void setRingtoneOrRequest(int requestCode, int menuItemId) {
        pendingRequestType = requestCode;
        ringtoneItemIndex = menuItemId;

        boolean allPermissionsOkay = true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

                != PackageManager.PERMISSION_GRANTED) {
            allPermissionsOkay = false;

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,

                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(
                        net.mivorio.dev260045.app408352.R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Agreeing to the rationale requests the permission under
                                // pendingRequestType, which still holds this call's request code.
                                // Declining or dismissing clears the pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        ringtoneItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio78932.this,

                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        ringtoneItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                ringtoneItemIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,

                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }

        if (allPermissionsOkay) {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(menuItemId, 1);
                    break;
                case 2:
                    setRingtoneFromItem(menuItemId, 2);
                    break;
                case 3:
                    setRingtoneFromItem(menuItemId, 4);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            ringtoneItemIndex = -1;
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument.
        // Back or an outside touch reaches the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Hands newPlaylist to the service. If the service's playlist differs from the activity's
     * playlist and does not match newPlaylist, nothing is handed over. When the two match, the
     * service's current item is located in newPlaylist, first by item and then by URI. Example:
     * the service's index 5 no longer points at its current item, and that item sits at index 7 of
     * newPlaylist, so newPlaylist selects 7.
     */
    private static void syncPlaylist(net.mivorio.dev260045.app408352.Radio78932 activity, Playlist newPlaylist) {
        if ((activity.audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = activity.audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.equals(activity.playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The old and new playlists reference the same tracks, so sync
                    // the selected track of the new playlist with the service.
                    int selection = oldPlaylist.getCurrentIndex();
                    // Trusts the old index only when it still points at the item the service is
                    // playing; otherwise the position is searched for.
                    if ((selection == -1) ||
                            !AudioItem.same(oldPlaylist.getItem(selection), activity.audioService.getCurrentItem())) {
                        AudioItem activeItem = activity.audioService.getCurrentItem();
                        if (activeItem != null) {
                            selection = newPlaylist.indexOf(activeItem);
                            if (selection == -1) {
                                selection = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        }
                        else {
                            selection = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(selection)) {
                        newPlaylist.setCurrentIndex(selection);
                    }
                }

                // Copies the service's playback state whenever it had a playlist, so the adapter
                // can draw the right indicator.
                newPlaylist.playerState = activity.audioService.getPlaybackState();
            }

            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a click on a row no longer bound to the adapter, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int rowPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(rowPosition)) {
                AudioItem audioItem = playlist.getItem(rowPosition);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, rowPosition, 0,
                        net.mivorio.dev260045.app408352.R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(net.mivorio.dev260045.app408352.R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (isPhone()) {
                        menu.add(1, rowPosition, 0,
                            net.mivorio.dev260045.app408352.R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, rowPosition, 0,
                        net.mivorio.dev260045.app408352.R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, rowPosition, 0,
                        net.mivorio.dev260045.app408352.R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, rowPosition, 0,
                        net.mivorio.dev260045.app408352.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev260045.app408352.R.string.Radio78932_activity_title);
    }

    /**
     * Codes 1, 2, 3 resume the saved row as ringtone type 1, 2, 4. An empty grantResults array, as
     * in an interrupted request, counts as a denial. The pending state is cleared on every path,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(ringtoneItemIndex, 1);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(ringtoneItemIndex, 2);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(ringtoneItemIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestType = -1;
        ringtoneItemIndex = -1;
    }

    /**
     * Legacy managed-dialog ids used by showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected void onDestroy() {
        // Stops blinking and interrupts any info lookup, so nothing posts back into a destroyed
        // activity's dialogs.
        blinkController.stop();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track info dialog each time it is shown. The title falls back to a
        // placeholder. Artist, album, year, stream details and description each show their
        // heading, divider and text only when non-empty, and are set to GONE otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.title_text);

                if (titleTextView != null) {
                    String titleText;
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                        titleText = getString(net.mivorio.dev260045.app408352.R.string.track_has_no_title);
                    }
                    else {
                        titleText = trackInfoTitle;
                    }

                    titleTextView.setText(titleText);
                }

                View artistHeadingView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(
                        net.mivorio.dev260045.app408352.R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text is laid
                        // out; scrolling now would be clamped to the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(
                                net.mivorio.dev260045.app408352.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for the item that was stored before the progress dialog was shown.
            // Live streams use StreamInfoTask2, assets an AssetInfoTask over an opened file
            // descriptor, and other items StreamInfoTask on the URI.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Skip streams whose last lookup returned a bad page
                    if (hasNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio78932StreamInfoCallback(this, item));
                        currentTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }
                    // A stream URL matching lastBadHtml, or a null URL, skips the network lookup
                    // and shows only the item's own title and description.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = item;
                TrackInfoListener listener = new Radio78932TagInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    currentTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, state is cleared and a blank result is
                        // shown through the handler, outside onPrepareDialog.
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio78932BlankTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask fileTask = new StreamInfoTask(listener);
                currentTask = fileTask;
                fileTask.execute(new String[] {item.uri});
                return;
            }

            // With no pending item, such as after it was cleared before the dialog was prepared,
            // an error runnable is posted instead of a lookup.
            if (handler != null) {
                handler.post(new Radio78932TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = inflater.inflate(
                    net.mivorio.dev260045.app408352.R.layout.audio_track_info, null);
            Dialog dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                    .setTitle(net.mivorio.dev260045.app408352.R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both the OK button and cancelling mark the dialog closed, so it is
                            // not reopened after recreation.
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
            return dialog;
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            String message = getString(
                    net.mivorio.dev260045.app408352.R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog interrupts the lookup. removeDialog drops the cached
            // dialog, so the next request builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            return progressDialog;
        }
        else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * May be called off the main thread. The task state is cleared at once, and the dialog switch
     * is posted to the handler: the progress dialog is removed, the fields are filled, the scroll
     * is reset to the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        setTrackInfoText(Radio78932.this, item, info);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        Radio78932.this.showDialog(DIALOG_TRACK_INFO);

                        hasNewTrackInfo(item.uri);
                    }

                });
        }
    }

    /**
     * True only for a non-null URL different from lastBadHtml. Example: lastBadHtml "u1" gives
     * false for "u1" and true for "u2".
     */
    private boolean hasNewTrackInfo(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * With real info, the title becomes the item title, two line separators and the stream's song
     * title (or just the item title when the song title is empty). The stream text holds five
     * lines: online or offline by a non-zero status, current and unique listeners, peak, max and
     * bitrate. With null or the shared empty info, identified by reference, only the title is set.
     * Artist, album and year are blanked.
     */
    private static void setTrackInfoText(net.mivorio.dev260045.app408352.Radio78932 activity, AudioItem item,
                                         TrackInfo2 info) {
        String lineDelimiter = System.getProperty("line.separator");
        String shoutcastText = "";

        if ((info != null) && (info != TrackInfo2.empty())) {
            activity.trackInfoTitle = ((info.getSongTitle().length() > 0) ?
                    item.title + lineDelimiter + lineDelimiter + info.getSongTitle() :
                    item.title);
            shoutcastText = new StringBuilder().append(activity.getString((info.status != 0) ?
                    net.mivorio.dev260045.app408352.R.string.metadata_status_online :
                    net.mivorio.dev260045.app408352.R.string.metadata_status_offline)).append(lineDelimiter)
                    .append(activity.getString(net.mivorio.dev260045.app408352.R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineDelimiter)
                    .append(activity.getString(net.mivorio.dev260045.app408352.R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineDelimiter)
                    .append(activity.getString(net.mivorio.dev260045.app408352.R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineDelimiter)
                    .append(activity.getString(net.mivorio.dev260045.app408352.R.string.metadata_bitrate,
                            info.bitrate)).toString();
        }
        else {
            activity.trackInfoTitle = item.title;
        }

        activity.trackInfoShoutcast = shoutcastText;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions. Shuffle items, and repeat items when there is no playlist, leave handled
        // false, so they also reach the superclass after acting.
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        int id = item.getItemId();
        switch(id) {
            case net.mivorio.dev260045.app408352.R.id.refresh: {
                savePreferences();
                refreshPlaylist();

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case net.mivorio.dev260045.app408352.R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            case net.mivorio.dev260045.app408352.R.id.share: {
                // Share text. While the service is active it reads "listening to" plus the
                // now-playing text, unless that text is empty or the no-track placeholder, and a
                // link item's URI is appended. Otherwise it describes the playlist's selected row.
                // If nothing is found, it names the app instead.
                String bodyText = "";

                if ((audioService != null) && audioService.isActive()) {
                    String defaultTitle = getString(
                            net.mivorio.dev260045.app408352.R.string.no_track);

                    String selectedTitle = audioService.getNowPlayingText();
                    if ((selectedTitle != null) && (selectedTitle.length() > 0) &&
                            (!selectedTitle.equals(defaultTitle))) {

                        bodyText = getString(net.mivorio.dev260045.app408352.R.string.listening_to,
                                selectedTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isLink())) {
                        // A single space separates the URI from any text already built; with no
                        // text the URI stands alone.
                        bodyText += (bodyText.length() > 0) ? " " : "";
                        bodyText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    bodyText = buildListeningText(selectedItem);
                }

                if (bodyText.length() == 0) {
                    bodyText = getString(
                            net.mivorio.dev260045.app408352.R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);


                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case net.mivorio.dev260045.app408352.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case net.mivorio.dev260045.app408352.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case net.mivorio.dev260045.app408352.R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case net.mivorio.dev260045.app408352.R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case net.mivorio.dev260045.app408352.R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case net.mivorio.dev260045.app408352.R.id.goto_current_track:
                // Shows a toast saying there is no current track; the list is not scrolled.
                Toast.makeText(this, net.mivorio.dev260045.app408352.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }
        return (false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu; -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;

            // The ringtone, notification and alarm groups need system write-settings access first.
            // Without it, showWriteSettingsRationale sends the user to Settings, and
            // onActivityResult resumes through setRingtoneOrRequest, which then checks storage
            // permission.
            if (groupId == 1) {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequest(1, position);
                    }
                    else {
                        showWriteSettingsRationale(1, position);
                    }
                }
            }
            else if (groupId == 2) {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequest(2, position);
                    }
                    else {
                        showWriteSettingsRationale(2, position);
                    }
                }
            }
            else if (groupId == 3) {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequest(3, position);
                    }
                    else {
                        showWriteSettingsRationale(3, position);
                    }
                }
            }
            else if (groupId == 4) {
                // Shares a row's description, falling back to the app name when buildListeningText
                // yields nothing.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem == null) {
                            int errorStringId = net.mivorio.dev260045.app408352.R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorStringId,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            String bodyText = buildListeningText(selectedItem);
                            if (bodyText.length() == 0) {
                                bodyText = getString(
                                        net.mivorio.dev260045.app408352.R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, bodyText);
                        }
                    }
                    else {
                        int errorStringId = net.mivorio.dev260045.app408352.R.string.error_no_playlist;
                        Toast.makeText(this, errorStringId,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            else if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only stores the item and opens the progress dialog; onPrepareDialog
                        // starts the actual lookup.
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            else if (groupId == 11) {
                // Download-then-play. An AudioService PLAY intent carries the row, player type 3,
                // playlist id, manager prefix and title, plus a PendingIntent to reload
                // "Radio78932_playlist.json". It is wrapped in a PendingIntent under a fresh
                // IdGenerator code, so requests for different rows do not collapse into one
                // PendingIntent. Live streams are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (audioItem.type.isLiveStream()) {
                            // We can't cache it
                            return true;
                        }

                        int eventId = IdGenerator.next();
                        Playlist selectedPlaylist = playlist;
                        String title = audioItem.title;

                        Intent serviceIntent = new Intent(
                                "net.mivorio.dev260045.app408352.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra(
                                "net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra(
                                "net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (selectedPlaylist != null) {
                            serviceIntent.putExtra(
                                    "net.mivorio.dev260045.app408352.extra.PLAYLIST_ID",
                                    selectedPlaylist.id);
                        }

                        serviceIntent.putExtra(
                                "net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio78932_PlaylistManager.getPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            serviceIntent.putExtra(
                                    "net.mivorio.dev260045.app408352.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio78932_PlaylistManager.createLoadIntent(this, "Radio78932_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent completionIntent = PendingIntent.getService(
                            this, eventId, serviceIntent, 0);
                        // Without a PendingIntent the download would have nothing to start
                        // afterwards, so the action stops with a toast.
                        if (completionIntent == null) {
                            Toast.makeText(this,
                                    net.mivorio.dev260045.app408352.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carries the URI, the autoplay flag and the completion PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true,
                                completionIntent);
                        }
                        else {
                            intent = new Intent(
                                    "net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT",
                                    completionIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            else if (groupId == 12) {
                // Queues a download with no playback afterwards. Live streams and local items are
                // skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (audioItem.type.isLiveStream()) {
                            // We can't cache it
                            return true;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            intent = new Intent(
                                    "net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            else if (groupId == 13) {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
            }
            else if ((groupId == 14) || (groupId == 15)) {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            }
            else if (groupId == 16) {
                // Pauses only when the row is the current track of the playlist the service holds.
                // A pause chosen on any other row does nothing.
                boolean playing = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrent(position)) {
                            playing = true;
                        }
                    }

                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoAdvance(false);

                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            }
            else if (groupId == 17) {
                // Stops only when the row is the service's current track in this playlist, the
                // same rule as pause.
                boolean playing = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrent(position)) {
                            playing = true;
                        }
                    }

                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoAdvance(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }

                }
            }
            else if (groupId == 18) {
                // Resets a row's saved position. For the playing row the service position is reset
                // as well as the cache progress; for other rows only the cache progress is reset,
                // and only when the cache service is bound. The list is redrawn only when
                // something was reset.
                boolean playing = false;
                boolean removed = false;

                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrent(position)) {
                            playing = true;
                        }
                    }

                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoAdvance(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        removed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        removed = true;
                    }

                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if (groupId == 19) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached copy directly when bound, otherwise through a
                            // DELETE intent to AudioCacheService.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent(
                                    "net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            else {
                return super.onContextItemSelected(item);
            }

            // Every recognized group reports the item as handled, even when its checks made it do
            // nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the activity's playlist matches the one the service holds.
        // Receivers and controls use it to ignore another playlist's playback.
        if ((audioService == null) || (playlist == null)) {
            return false;
        }

        return playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. EXPANDED re-runs the expansion, and
        // SAVED reloads the file with a one-day (86,400,000 ms) max age. Other statuses leave the
        // list as is.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Radio78932_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * The playlist is given to the manager's static holder before the SAVE action starts, together
     * with the target file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78932.PlaylistManager.action.SAVE",
                null, this, Radio78932_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78932_playlist.json");
        Radio78932_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Starts the LOAD action. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78932.PlaylistManager.action.LOAD",
                null, this, Radio78932_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78932_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio78932_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Clearing serviceBinding with serviceBound lets the next onStart bind again.
            serviceBinding = false;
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

        if (timeCurrentView != null) {
            // The progress ticker is removed from the time view it was posted on; the title and
            // seek bar references are dropped and looked up again later.
            timeCurrentView.removeCallbacks(progressTicker);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The saved player type is read on each start.
        sourceType = PodcastPreferences.getPlayerType(this);

        // serviceBinding guards the gap between bindService and onServiceConnected, so a second
        // onStart or playTrack in that window does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            intent.putExtra(
                    "net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, and unregistered and nulled in
        // onStop, so registrations stay paired with start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");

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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78932.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once if the service is already connected and playing this
        // playlist.
        updateProgressUi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                net.mivorio.dev260045.app408352.R.menu.radio_list_options_menu,
                menu);

        MenuItem item2;
        // The share item is forced into the action bar with its icon, or removed entirely when
        // shareMenuVisible is off.
        if (shareMenuVisible) {
            item2 = menu.findItem(net.mivorio.dev260045.app408352.R.id.share);
            if (item2 != null) {
                item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item2 != null) {
                    item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item2.setIcon(net.mivorio.dev260045.app408352.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(net.mivorio.dev260045.app408352.R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(net.mivorio.dev260045.app408352.R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev260045.app408352.R.id.refresh);
        }

        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
        return (handled);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    private static final int ACTIVITY_RESULT__MANAGE_WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int activityRequest, int activityResponse, Intent intent) {
        // Back from the write-settings screen. If access was granted and an action is pending, it
        // resumes and meets the storage permission check next; otherwise the pending action is
        // dropped.
        if (activityRequest == ACTIVITY_RESULT__MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (ringtoneItemIndex != -1)) {
                    setRingtoneOrRequest(pendingRequestType, ringtoneItemIndex);
                }
            }
            else {
                pendingRequestType = -1;
                ringtoneItemIndex = -1;
            }
        }

        super.onActivityResult(activityRequest, activityResponse, intent);
    }

    /**
     * Selects the row on the local playlist, but reads the item from the adapter; nothing plays if
     * the adapter or service is missing. The playlist and row index go to the service as a PLAY
     * action.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = ((adapter != null) ?
                (AudioItem) adapter.getItem(position) : null);

        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoAdvance(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Dropping trackTitleView makes updateProgressUi look the view up again and copy
                // in the service's new now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateProgressUi();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, player state and current track in this activity's own
     * preferences file. setupAdapter later reads listIndex back. commit writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the position is NO_POSITION, which is stored as 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions grant write access at
     * install time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }


    /**
     * Records the pending action and explains why system settings access is needed. OK opens that
     * package's write-settings screen under request code 50, which onActivityResult checks;
     * declining clears the pending action.
     */
    private void showWriteSettingsRationale(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        ringtoneItemIndex = itemIndex;
        String message = getString(
                net.mivorio.dev260045.app408352.R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                ringtoneItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:net.mivorio.dev260045.app408352"));
                                startActivityForResult(intent, ACTIVITY_RESULT__MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = -1;
                                ringtoneItemIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        ringtoneItemIndex = -1;
                    }
                });
    }

    /**
     * Builds the share sentence from a row. Examples: title "S", album "A", artist "B" gives "S
     * (A, B)"; title and year "Y" gives "S (Y)"; title alone gives "S". With no title the URI is
     * used, and link items get their URI appended. The result is formatted into
     * R.string.listening_to.
     */
    private String buildListeningText(AudioItem selectedItem) {
        String songInfo = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            String album = selectedItem.album;
            String artist = selectedItem.artist;
            String year = selectedItem.year;
            if ((title != null) && (title.length() > 0)) {
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // null when there are no extra parts, so a bare title gets no trailing space or
                // empty parentheses.
                String albumInfo = 
                        (hasAlbum || hasArtist || hasYear) ? "" : null;
                if (hasAlbum) {
                    albumInfo += "(" + album;
                    if (hasArtist) {
                        albumInfo += ", " + artist;
                    }
                    if (hasYear) {
                        albumInfo += ", " + year;
                    }
                }
                else if (hasArtist) {
                    albumInfo += "(" + artist;
                    if (hasYear) {
                        albumInfo += ", " + year;
                    }
                }
                else if (hasYear) {
                    albumInfo += "(" + year;
                }
                if ((albumInfo != null) && !albumInfo.isEmpty()) {
                    albumInfo += ")";
                }

                songInfo = (albumInfo != null) ? title + " " + albumInfo : title;

                if (selectedItem.isLink()) {
                    songInfo += songInfo.length() > 0 ?
                            " " + selectedItem.uri : selectedItem.uri;
                }
            }
            else {
                songInfo = ((selectedItem.uri != null) &&
                        (selectedItem.uri.length() > 0)) ?
                        selectedItem.uri : "";
            }
        }

        String bodyText =
                getString(net.mivorio.dev260045.app408352.R.string.listening_to, songInfo);

        return bodyText;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);


        // The description scroll offset is read from the live dialog only while it is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(
                net.mivorio.dev260045.app408352.R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app408352.R.layout.audio_main);
    }

    /**
     * Background pass that reconciles each row's AudioCacheService entry with the files on disk
     * and, when the service is bound, with current playback. It reads everything through its
     * activity field. doInBackground checks cancellation before each row, and onPostExecute
     * redraws the list on the main thread only if an entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio78932 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean dataSetChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheAutoRemove = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            boolean currentTrack =
                                        audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasCacheItem(fileUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(fileUri);
                                // An entry marked cached loses that mark when caching is disabled
                                // or its file is gone.
                                if (cacheItem.cached) {
                                    boolean validCachedFile =
                                            cacheEnabled &&
                                            isCacheFileAvailable(activity, cacheItem.fileName);
                                    if (!validCachedFile) {
                                        activity.audioCacheService.setCached(fileUri, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean canReuse = cacheEnabled &&
                                            isCacheFileAvailable(activity, cacheItem.fileName);
                                    if (canReuse) {
                                        // The downloaded file is still there
                                        activity.audioCacheService.setCached(fileUri, true);
                                    }
                                    else {
                                        // Clean up the no-longer available file's cache state
                                        activity.audioCacheService.setCacheState(fileUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With CacheSettings.isAutoDownloadEnabled on, rows left QUEUED
                                // are queued again, except local items and live streams.
                                if (cacheAutoRemove && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Live streams are not cached
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }

                                // Items that are no longer the current track lose their playing state
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!playingCurrentPlaylist || !currentTrack) {
                                        activity.audioCacheService.setCacheState(fileUri,
                                                CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves the row unchanged.
                            if (playingCurrentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setCacheState(fileUri,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    dataSetChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheState(fileUri,
                                            CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            if (activity.audioCacheService.hasCacheItem(fileUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(fileUri);
                                if (cacheItem.cached) {
                                    boolean validCachedFile =
                                            cacheEnabled &&
                                            isCacheFileAvailable(activity, cacheItem.fileName);
                                    if (!validCachedFile) {
                                        activity.audioCacheService.setCached(fileUri, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean canReuse = cacheEnabled &&
                                            isCacheFileAvailable(activity, cacheItem.fileName);
                                    if (canReuse) {
                                        // The downloaded file is still there
                                        activity.audioCacheService.setCached(fileUri, true);
                                    }
                                    else {
                                        // Clean up the no-longer available file's cache state
                                        activity.audioCacheService.setCacheState(fileUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(dataSetChanged);
        }

        @Override
        protected final void onPostExecute(Boolean dataSetChanged) {
            if (!isCancelled()) {
                if (dataSetChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path exists.
     */
    private static boolean isCacheFileAvailable(Radio78932 activity,
                                                String cacheFileName) {
        boolean isFileAvailable = false;
        if (activity.audioCacheService != null) {
            if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
                isFileAvailable = new File(
                        activity.audioCacheService.getCacheFilePath(cacheFileName)).exists();
            }
        }

        return isFileAvailable;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means the swatch had no primary color, so the controls' background is left alone. The
        // text color goes to applyToolbarColors, where -1 again means theme-derived.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(net.mivorio.dev260045.app408352.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * True from bindService until onStop; paired with serviceBound to prevent a second bind.
     */
    private boolean serviceBinding = false;

    private void setTrackTitle(String nowPlayingText) {
        // The text is kept in statusText even when the view cannot be found, so it still survives
        // in the saved state.
        statusText = nowPlayingText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(net.mivorio.dev260045.app408352.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(net.mivorio.dev260045.app408352.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The pause button is shown only when the argument is true and this playlist is the service's;
     * otherwise the play button is shown. Example: true while another playlist plays still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean userPreference) {
        boolean inForeground = userPreference && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(net.mivorio.dev260045.app408352.R.id.play);
        }
        if (playButton != null) {
            if (inForeground) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(net.mivorio.dev260045.app408352.R.id.pause);
        }
        if (pauseButton != null) {
            if (inForeground) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only while the service plays this playlist. An active service shows its position, and
     * the title if the view was dropped; an inactive one shows "0:00". The button state follows
     * isPlaying.
     */
    private void updateProgressUi() {
        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            return;
        }

        if (audioService.isActive()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

            // Each call while playing restarts the ticker, which keeps re-posting itself every
            // 1000 ms until playback stops.
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressTicker);
                    timeCurrentView.postDelayed(progressTicker, 1000);
                }
            }
        }
        else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Seeds the manager with an expander-built playlist that has no tracks added and passes the
     * four resource array ids, so the manager's EXPAND action builds the tracks. The result is
     * saved to "Radio78932_playlist.json" and answered with PLAYLIST_EXPANDED or ERROR.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78932.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78932_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio78932/radio_playlist_408352_260045_78932";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeatMode;
        expander.ownerClassName = getClass().getName();

        Radio78932_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
                net.mivorio.dev260045.app408352.R.array.Radio78932_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
                net.mivorio.dev260045.app408352.R.array.Radio78932_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                net.mivorio.dev260045.app408352.R.array.Radio78932_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                net.mivorio.dev260045.app408352.R.array.Radio78932_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78932_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise refreshInProgress
     * records the request for onCreateOptionsMenu. The flag is false once the spinner is really
     * showing.
     */
    private void startRefreshProgress() {
        boolean useDelayedRefreshSpinner = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            useDelayedRefreshSpinner = false;
        }

        refreshInProgress = useDelayedRefreshSpinner;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * The adapter is created on first use and later only given the new playlist. The list scrolls
     * back to the saved listIndex, and pending autoplay runs under the same rule as in
     * onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, net.mivorio.dev260045.app408352.R.layout.audio_list_row_radio78932));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist =
                        playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist; the request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playingCurrentPlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !playingCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }


    private boolean isPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE marks the
        // device as unable to take a ringtone.
        boolean isPhone = ((telephonyManager == null) ? true :
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return isPhone;
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
        // per-activity file savePreferences writes.
        return getSharedPreferences(
                "net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        if (view.getId() == net.mivorio.dev260045.app408352.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Plays the playlist's selected row, or row 0 with no playlist; a playlist with no
                // selection passes -1.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
            }

            return;
        }

        if (view.getId() == net.mivorio.dev260045.app408352.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (view.getId() == net.mivorio.dev260045.app408352.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        // Previous and next go to the service when it is playing this playlist. Otherwise they
        // only move the local selection and redraw the list, without starting playback.
        if (view.getId() == net.mivorio.dev260045.app408352.R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, net.mivorio.dev260045.app408352.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (view.getId() == net.mivorio.dev260045.app408352.R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, net.mivorio.dev260045.app408352.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        }
        else if (view.getId() == net.mivorio.dev260045.app408352.R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved or current mode. Any
            // non-sequential mode switches back to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(
                        net.mivorio.dev260045.app408352.R.string.audio_shuffle_is_on);
                setPlaylistMode(shuffleMode, message);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(
                        net.mivorio.dev260045.app408352.R.string.audio_shuffle_is_off);
                setPlaylistMode(shuffleMode, message);
            }
        }
        else if (view.getId() == net.mivorio.dev260045.app408352.R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(
                            net.mivorio.dev260045.app408352.R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(
                            net.mivorio.dev260045.app408352.R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(
                            net.mivorio.dev260045.app408352.R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
     * can be separate objects. It saves the mode as PLAYLIST_MODE and toasts a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode,
                                 String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist currentPlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist and saves it as REPEAT_MODE. Only
     * a non-empty message shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A saved PLAYLIST_MODE wins; valueOf throws if the stored name is not a ShuffleMode. Without
     * one, the mode comes from the playlist, then from the service, and finally defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;

    }

}
