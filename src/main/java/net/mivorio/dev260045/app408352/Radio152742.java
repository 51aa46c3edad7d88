/*
 * An Android screen that lists a radio playlist, drives playback through a bound AudioService and
 * keeps its play, pause, stop, title and elapsed-time controls in step with that service. The
 * playlist is either built at once from resource arrays, or loaded and expanded by
 * Radio152742_PlaylistManager, which reports back through PlaylistManagerReceiver; each result is
 * then merged into the service's playlist by syncPlaylist. Calls must follow the lifecycle:
 * onCreate sets up views and starts any load, onStart binds the service and registers the local
 * receivers, and onStop saves, unbinds and unregisters. Row context menus fetch track info behind
 * a progress dialog, set a track as a system sound after permission checks, share it, or send
 * cache commands. Most methods share the playlist, audioService, pendingTrack and
 * pending-permission fields.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

import net.mivorio.dev260045.app408352.Playlist.RepeatMode;
import net.mivorio.dev260045.app408352.Playlist.ShuffleMode;

/**
 * Receives three kinds of input: clicks on the control buttons through onClick, taps on playlist
 * rows through onItemClick, and long presses on rows through onCreateItemContextMenu. The same
 * instance is passed to the PlaylistAdapter for all three roles when refreshList creates it.
 */
public class Radio152742 extends MivorioActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays mark the playlist as one the manager must expand. It decides
     * whether onCreate loads the playlist through the manager, whether onStop saves it and whether
     * onRestart reloads it, and it is carried across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set by onCreateOptionsMenu only while the refresh option is kept; null otherwise. When it is
     * null, updateRefreshItem can only record the request in progressWhenReady, and the menu
     * applies it once the item exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress should be shown but the menu item was not yet available.
     * onCreateOptionsMenu checks it and calls updateRefreshItem, and hideRefreshProgress clears it
     * so a stale request is not replayed.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreateOptionsMenu removes that item when
     * this is false. It is derived from playlistExpandable on a fresh start and restored from the
     * saved state otherwise.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is shown or is to be shown again after recreation; the
     * dialog's OK and cancel handlers reset it. onPrepareDialog fills the dialog only while it is
     * set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Row index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * used once, by onServiceConnected or refreshList, whichever first has both a playlist and a
     * service, and is then reset to -1 so it does not replay.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests that track 0 be started once both the playlist and the service are present.
     * onCreate sets it to false, and each consumer clears it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog or the
     * system settings screen is open; -1 means nothing is pending. Together with
     * pendingTrackPosition it lets onActivityResult and onRequestPermissionsResult resume the
     * action the user chose.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row to use as the sound once permission is granted; -1 when nothing is pending.
     * Every path that ends a permission flow, whether granted, denied or cancelled, resets it
     * together with pendingRequestCode.
     */
    private int pendingTrackPosition = -1;
    /**
     * -1 until onCreate fetches the app's accent color. It is passed to AppInfo.getAppName when a
     * share message needs the app name as a fallback.
     */
    int accentColor = -1;

    private static boolean initialized = true;

    /**
     * A single static checker shared by every instance of this screen; isParentReachable asks it
     * about the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Set true when the framework asks for a retained non-configuration instance during a
     * configuration change, and set false again in onPause.
     */
    private boolean retainingInstance;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Display rotation recorded in onCreate; it stays -1 if the window manager reports no default
     * display.
     */
    private int rotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio152742_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads an ad into the same contentAdLayout frame that onCreate fills, once the base class
        // signals a delayed ad load.
        final LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adFrame);
    }

    // The service for playing audio.
    private AudioService audioService;

    /**
     * Background color from the toolbar swatch; onToolbarSwatchReady also paints the music
     * controls bar with it.
     */
    private int toolbarColor;
    /**
     * Text and icon color for the controls. It starts at a fixed int and is replaced in
     * applyToolbarColors by the given color or by the toolbar theme's text color.
     */
    private int currentColor = -536870913;
    /**
     * Tint derived in applyToolbarColors from the toolbar theme and currentColor; it starts at the
     * same fixed int as currentColor.
     */
    private int toolbarTint = -536870913;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch color of -1 means none is available, so the controls bar keeps its background.
        // Text and icon colors are still applied below, and applyToolbarColors turns -1 into the
        // theme's text color.
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Handles local broadcasts from AudioService about state, position, now-playing text and
     * errors. onStart registers one instance and onStop unregisters it, so the controls are
     * updated only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionName = intent.getAction();
            // Changes to audio are only handled if we're playing this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(actionName)) {
                final String stateName = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                final int playerType = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so the service must always send that extra.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared: the title comes from the service and the
                    // pause button is shown. Blinking stops with the time made visible, since a
                    // paused tick may have left it hidden, and the seek bar and elapsed time go
                    // back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: the play button returns and the elapsed time starts blinking to mark
                    // the pause. Playing, Preparing and Stopped all stop the blinker again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again here before
                        // the progress is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only if it is not already the no-track placeholder.
                        // This keeps the placeholder that NOW_PLAYING_TEXT_CHANGED may have set
                        // from being wiped to an empty string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // We may need to update the current list.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(actionName)) {
                // The position extra defaults to 0 when missing. Both branches update the elapsed
                // text from the same value; the seek bar is moved only when its view is known.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedTime(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setElapsedTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows the no_track string instead. A
                // non-empty text is shown as "" when the service has already stopped and the title
                // is not the placeholder, so a late update does not bring back an ended track's
                // name.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    // Clear the title if playback has stopped and a title is still shown.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(actionName)) {
            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(actionName)) {
                // A missing error message leaves the current title unchanged; otherwise the
                // message takes the title's place until the next title update.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The registered AudioServiceReceiver, or null when none is registered; onStart tests for null
     * so it never registers a second one.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // The audio cache service, once bound.
    private AudioCacheService audioCacheService;

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Radio152742_PlaylistManager, and adopts the manager's current playlist when a load or an
     * expansion succeeds.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionName = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // If the service has no playlist or plays the current one, it must get the new one.
                boolean needsSync = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameId(playlist));
                // The user's repeat and shuffle choices are taken from the old playlist,
                // defaulting to OFF and getPlaylistMode, and copied onto the loaded one so a
                // reload does not reset them.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio152742_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: syncPlaylist first aligns the new list's current index
                    // with what the service plays, refreshList then shows it and may start an
                    // autoplay track, and savePlaylist writes the merged result through the
                    // manager.
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // If the service is paused on this playlist, blinking resumes because the new
                    // list and its refreshed views no longer show the paused state.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // No usable saved playlist could be loaded, so expansion from the resource arrays
                // is requested instead; its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                // If the service has no playlist or plays the current one, it must get the new one.
                boolean needsSync = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameId(playlist));
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio152742_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();

                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
            } else if ("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                // A missing status is ignored, and an unknown status name makes valueOf throw.
                // Only a failed expansion changes the screen, by hiding the refresh progress that
                // expandPlaylist showed.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop, and
     * serviceBindRequested covers the gap between bindService and the connection. onStart binds
     * only when both are false, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which items onCreateItemContextMenu adds and which actions
     * onContextItemSelected performs. With the values set here, only sharing is added next to the
     * track info item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Receives the AudioService when binding completes and reconciles it with this screen's
     * playlist and any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder service) {
            // The binder keeps the service in serviceRef, and get() can give null, so every later
            // use below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Make sure the service and this activity use the same playlist.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's list. Autoplay
                // is turned off so handing over the list does not start playback on its own.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // The service already has this playlist; use its object here too.
                    if (playlist.hasSameId(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // If we're waiting to start a specific track, do it now.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.hasSameId(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Indicate that we don't have a service anymore.
            serviceBound = false;
        }

    };

    private boolean cacheBound;

    private CacheLoader cacheLoader;

    /**
     * Receives the cache service when its binding completes; it first sets the service's current
     * file name and then loads the cache list stored for this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio152742_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Indicate that we don't have a service anymore.
            cacheBound = false;

            // cacheLoader is cleared together with the bound flag when the cache service goes
            // away.
            cacheLoader = null;
        }

    };
    /**
     * Whether the next blink tick shows the elapsed time; each tick flips it.
     */
    private boolean blinkVisible = false;
    private final Handler mainHandler = new Handler();

    /**
     * Hides and shows the elapsed time on each tick while playback is paused. Whoever stops it
     * also sets the view back to VISIBLE, because the last tick may have left it hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Toggle the visibility of the elapsed time.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }
    });

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
            }
            else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(actionName)) {
            }
        }
    }

    /**
     * One toast is kept and reused, so a new message from showToast replaces the text of the toast
     * already on screen.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is compared
     * with the no_track string in the receivers and is saved and restored with the instance state.
     */
    private String statusText;

    /**
     * The text is stored before the view lookup, so a title set while the view is absent is still
     * saved in the state and restored later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is found on first use and cached; onStop does not clear this field, unlike the
     * title and seek bar fields.
     */
    private void setElapsedTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Lowercases "Radio" and appends "_event", which gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The row position is stored as each menu item's id and the action as its group id;
        // onContextItemSelected depends on this layout. Without a playlist or with an invalid
        // index no items are added.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info item is offered only when the row has an item; otherwise the header
            // falls back to a generic title.
            menu.add(TrackInfoMenuItem, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Setting a ringtone also needs a phone radio; notification and alarm sounds do not.
        if (ringtoneAllowed && hasPhoneRadio()) {
            menu.add(RingtoneMenuItem, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(NotificationMenuItem, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(AlarmMenuItem, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(ShareMenuItem, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position put there by onCreateItemContextMenu, and the group
        // id selects the action below.
        final int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case TrackInfoMenuItem:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // pendingTrack has to be set before showDialog, because onPrepareDialog
                        // for PROGRESS_DIALOG reads it to decide which fetch to start.
                        pendingTrack = trackItem;
                        // Show a progress dialog while getting the track's info.
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;
            case RingtoneMenuItem:
            {
                // The three sound actions pass codes 1, 2 and 3. Without permission to write
                // system settings the user is sent to the settings screen, and onActivityResult
                // resumes the same action from the pending fields.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                    return true;
                }
                return true;
            }
            case NotificationMenuItem:
            {
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                    return true;
                }
                return true;
            }
            case AlarmMenuItem:
            {
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                    return true;
                }
                return true;
            }
            case ShareMenuItem:
                // The message comes from describeItem; a missing item or playlist shows a toast
                // and sends nothing.
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String messageText = describeItem(trackItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    return true;
                }
                return true;

            // Downloads a track and plays it once the download finishes. Live streams and items
            // that are not downloadable are skipped.
            case CacheMenuItem:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator so that
                        // intents built for different rows are not merged into one existing
                        // PendingIntent.
                        final int autoplayRequestId = IdGenerator.nextId();

                        // Create and pass an intent to play the file once it is downloaded.
                        Playlist activePlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, Radio152742.this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (activePlaylist != null) {
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio152742_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", trackTitle);
                        }
                        // A second PendingIntent that reloads the saved playlist file goes inside
                        // the play intent, so the service can bring the list back before playing.
                        Intent refreshIntent = Radio152742_PlaylistManager.createLoadIntent(Radio152742.this, "Radio152742_playlist.json");
                        PendingIntent refreshTrackListIntent = PendingIntent.getService(Radio152742.this, IdGenerator.nextId(),
                                refreshIntent, 0);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", refreshTrackListIntent);
                        PendingIntent autoplayIntent = PendingIntent.getService(Radio152742.this, autoplayRequestId, intent, 0);
                        // A bound cache service is called directly. Otherwise the same download is
                        // started as a DOWNLOAD intent with the uri, the autoplay flag and the
                        // play PendingIntent as extras.
                        if (autoplayIntent != null) {
                            // See if the caching service is still running
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio152742.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case EnqueueMenuItem:
                // Queues a download with no autoplay, for the same downloadable, non-live tracks
                // as the item above.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // See if the caching service is still running
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", trackItem.uri);
                            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;

            case DeleteMenuItem:
                // Removes the track's download, either through the bound cache service or with a
                // DELETE intent naming the uri.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // See if the caching service is still running
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(trackItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", trackItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;

            case CancelMenuItem:
                // Cancelling is possible only through a bound cache service; there is no fallback
                // intent.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;

            case ClearMenuItem:
            {
                // Clears the saved progress for the row. If the row is the service's current track
                // of this playlist, the player position is reset as well. The list is redrawn only
                // when something changed.
                if (audioService != null && playlist != null) {
                    boolean needsUpdate = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        needsUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case PlayMenuItem:
            case ResumeMenuItem:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case PauseMenuItem:
            {
                // Pause and stop are sent only when the row is the current track of this playlist
                // in the service; for other rows the items do nothing.
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Radio152742.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case StopMenuItem:
            {
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, Radio152742.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the share text. For title "Song", album "A", artist "B" and no year the text is "Song
     * (A, B)". If the item has a URL, a space and the uri are appended. Without a title only the
     * uri is used. The result is always put into the listening_to string, even when empty.
     */
    private String describeItem(AudioItem item) {
        String messageText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        // We have album and maybe year/artist
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            // We have artist and maybe year
                            title = title + artist;
                            if (haveYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                // Year is all
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                messageText = title;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    messageText = item.uri;
                }
            }
        }

        messageText = getString(R.string.listening_to, messageText);
        return messageText;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestSettingsPermission uses for the system settings
        // screen. If writing is now allowed and a sound action is pending, it is replayed;
        // otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Colors the play, pause and stop icons and the title and time text. A textColor of -1 takes
     * the toolbar theme's text color, and if the theme attribute is missing currentColor keeps its
     * previous value. SRC_IN keeps each icon's shape and replaces its color.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            final int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainThemeAttributes(this, toolbarThemeId));
                currentColor = textColor;
            }
        } else {
            currentColor = textColor;
        }
        toolbarTint = currentColor;
        // toolbarTint falls back to currentColor when the toolbar theme attribute cannot be found.
        final int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.obtainThemeAttributes(this, toolbarThemeId), currentColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(currentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(currentColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ids for the managed dialogs: the track info display and the progress shown while the info is
     * fetched.
     */
    private final static int GETTING_TRACK_INFO_DIALOG = 2;
    private final static int PROGRESS_DIALOG = 3;

    /**
     * Background cache sync, if one is running; onStop cancels it and clears the field.
     */
    private CacheSyncTask syncTask;

    /**
     * Builds the controls and list, restores the saved state, reads the autoplay request and gets
     * a playlist, either at once from resources or through the manager. Binding to the service
     * waits until onStart.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio152742_activity_title);

        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            // Inflating the stub puts the radio controls layout in its place. With NO_ID as the
            // inflated id, the inflated root keeps the id from its own layout.
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            musicControlsView.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControlsView.inflate();
            if (inflated == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and given this activity as its click listener; a layout
        // without one of them is tolerated.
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // This local value is also true when a track info fetch was still running, since
        // pendingTrack came back from the state, while the field keeps only the saved dialog flag.
        // Either one makes the load below pass a maximum age of 0.
        boolean showingTrackInfo = false;
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key is "LastBad7Html" and must match the key used in onSaveInstanceState.
            this.lastBadHtml = state.getString("LastBad7Html");
            pendingTrack = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                // The track info was still being fetched.
                showingTrackInfo = true;
            }
            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so no row is autoplayed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // Starts a load or builds the list only when the manager is not already loading or
        // expanding; in that case its broadcast will deliver the playlist.
        if (!Radio152742_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether there's anything to expand.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio152742_track_types,
                    R.array.Radio152742_track_files);
            if (playlistExpandable) {
                // There is a playlist so try to load it.
                needRefresh = true;
                long maxAgeMillisecs;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    // Accept a saved playlist up to a day old.
                    maxAgeMillisecs = 86400000L;
                } else {
                    maxAgeMillisecs = 0;
                }
                // A saved playlist up to one day (86400000 ms) old is accepted in the normal case;
                // the restored track-info case passes 0.
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Build the playlist directly from the resources.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio152742/radio_playlist_408352_260045_152742";
                final Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio152742_track_files,
                                        R.array.Radio152742_track_titles,
                                        R.array.Radio152742_track_descriptions,
                                        R.array.Radio152742_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, only a fresh start works out playlistExpandable and
            // needRefresh again; after recreation the values restored from the state are kept.
            if (state == null) {
                // Started fresh so get playlist info, if available
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio152742_track_types,
                        R.array.Radio152742_track_files);
                // ...and need a refresh action
                needRefresh = playlistExpandable;
            }
            // Shows refresh progress for an expansion already under way; the result arrives later
            // through PlaylistManagerReceiver.
            if (Radio152742_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Put the ad in the content area.
        final LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adFrame);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the text color from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and playback state are saved before the forced expansion
                // replaces the list.
                savePlaybackState();
                // Force a refresh.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item goes to the base class.
                if (playlist != null) {
                    final RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    final RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    final RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
            {
                // handled is set false after changing the mode, so the item is also passed to the
                // base class and its return value is what this method returns.
                final ShuffleMode randomMode = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(randomMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                final ShuffleMode randomMode = ShuffleMode.SHUFFLE;
                setPlaylistMode(randomMode, null);
                handled = false;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(Radio152742.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String messageText = "";
                // Sharing prefers what the active service is playing: the now-playing text, unless
                // it is the no-track placeholder, plus the current item's uri. Otherwise it
                // describes the playlist's current item, and in the end it falls back to the app
                // name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    final int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        final AudioItem currentTrack = playlist.getCurrentItem();
                        messageText = describeItem(currentTrack);
                    }
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);
                break;

            default:
                handled = false;
                break;

        }
        // Items not handled here go to the base class, whose result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
     * each time a dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog by OK or by cancel clears showingTrackInfo, so it is
                        // not shown again after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog. A later
                // showDialog then creates a new one, and onPrepareDialog starts a new fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String theTitle;
                        // A missing or empty title shows the track_has_no_title string.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            theTitle = getString(R.string.track_has_no_title);
                        } else {
                            theTitle = trackInfoTitle;
                        }
                        titleView.setText(theTitle);
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutLabel != null) {
                            shoutLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutLine != null) {
                            shoutLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutView != null) {
                            shoutView.setText(trackInfoShoutcast);
                            shoutView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutLabel != null) {
                            shoutLabel.setVisibility(View.GONE);
                        }
                        if (shoutLine != null) {
                            shoutLine.setVisibility(View.GONE);
                        }
                        if (shoutView != null) {
                            shoutView.setVisibility(View.GONE);
                        }
                    }

                    View descLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descLabel != null) {
                            descLabel.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text has been
                            // laid out; trackInfoScrollY is the value saved in
                            // onSaveInstanceState, or 0 for a new fetch.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descLabel != null) {
                            descLabel.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses how to fetch the info for pendingTrack: live streams use StreamInfoTask2,
            // assets are read through AssetInfoTask, and anything else uses StreamInfoTask. Each
            // task object is kept in trackInfoTask so it can be cancelled.
            case PROGRESS_DIALOG:
            {
                // Start fetching the information for the selected track.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A live stream whose uri matches lastBadHtml is not queried again; the
                        // dialog is shown at once with empty stream info.
                        if (isNotLastBadHtml(track.uri)) {
                            pendingTrack = track;
                            final StreamInfoTask2 statusTask = new StreamInfoTask2(new Radio152742StreamInfoCallback(this, track));
                            trackInfoTask = statusTask;
                            statusTask.execute(new String[]{track.uri});
                            break;
                        }
                        showTrackInfo(track, TrackInfo2.empty());
                        break;
                    }
                    pendingTrack = track;
                    final TrackInfoListener tagsListener = new Radio152742TagInfoListener(this, track);
                    if (track.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                        trackInfoTask = assetTask;
                        try {
                            final String fileName = track.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the file name: folder
                            // "radio" and uri "a.mp3" give "radio/a.mp3". A null or empty folder
                            // uses the file name alone.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio152742BlankTrackInfoRunnable(this, track));
                            }
                            break;
                        }
                    }
                    final StreamInfoTask uriTask = new StreamInfoTask(tagsListener);
                    trackInfoTask = uriTask;
                    uriTask.execute(new String[]{track.uri});
                    break;
                }
                // With no pendingTrack, for example after a cancel, an error runnable is posted
                // instead of starting a fetch.
                if (mainHandler != null) {
                    mainHandler.post(new Radio152742TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    // The track whose information is being fetched.
    AudioItem pendingTrack;

    private View trackInfoView;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saved and restored with the instance state; volatile, so a write made on another thread is
     * seen when it is read on the main thread.
     */
    volatile String lastBadHtml;

    // Returns true if the URL differs from the last one whose stream information could not be read.
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Shows the track info dialog for the item once its stream status is known.
    void showTrackInfo(final AudioItem item, final TrackInfo2 status) {
        // The task and pending track are cleared right away. The dialog work is posted to the main
        // handler, which lets this method be called from any thread.
        trackInfoTask = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // and the scroll is reset so a new track starts at the top.
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the fields onPrepareDialog displays. A status other than TrackInfo2.empty() adds its
     * now-playing line after two line separators and builds five lines of server details; artist,
     * album and year are always cleared, so those sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 status) {
        String shoutcastText;
        if (status != null && status != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = status.getNowPlaying().length() > 0
                    ? item.title + lineSeparator + lineSeparator + status.getNowPlaying() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(status.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(status.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Context menu group id for track info; it must differ from the other group ids below for the
     * switch in onContextItemSelected to work.
     */
    private final static int TrackInfoMenuItem = 6;

    /**
     * Marks the row as current even when the service is not ready. Playback starts only when the
     * adapter has an item at that position and a service is bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, Radio152742.this,
                    audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the new title from the
            // service, because it sets the title only while that view is unknown.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is reused to bind, and the UI
            // updates through onServiceConnected; otherwise it updates at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Player type from the podcast preferences.
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Group ids of the row context menu; each must be unique so onContextItemSelected picks one
     * action.
     */
    private static final int RingtoneMenuItem = 1;
    private static final int NotificationMenuItem = 2;
    private static final int AlarmMenuItem = 3;
    private static final int ShareMenuItem = 4;
    private static final int CacheMenuItem = 11;
    private static final int EnqueueMenuItem = 12;
    private static final int CancelMenuItem = 13;
    private static final int PlayMenuItem = 14;
    private static final int ResumeMenuItem = 15;
    private static final int PauseMenuItem = 16;
    private static final int StopMenuItem = 17;
    private static final int ClearMenuItem = 18;
    private static final int DeleteMenuItem = 19;

    /**
     * Asks the manager to load the saved playlist file if it is no older than ageMillisecs. The
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageMillisecs) {
        final Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.action.LOAD", null, this, Radio152742_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio152742_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(intent);
    }

    /**
     * The one listener handles both OK and Cancel and tells them apart by the button id it
     * receives; dismissing the dialog by back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String query, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(query)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending action, then checks storage write permission. Without it the user sees
     * either an explanation first or the system request, and onRequestPermissionsResult finishes
     * the work. With it, the sound is set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The pending code, 1 to 3, becomes the permission request code so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Radio152742.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks whether to open the system screen that lets this package write system settings. Its
     * result returns to onActivityResult under request code 50, where the pending action is
     * resumed or dropped.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        final String data = "package:net.mivorio.dev260045.app408352";
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Ask the user to allow writing system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(data));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission. An empty result or a denial leaves the sound
     * unchanged, and the pending values are cleared after every code, including ones passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    private LocalBroadcastManager localBroadcastManager;

    // Show the message as long as there is text, reusing a single toast.
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 (Marshmallow) writing system settings needs no runtime grant, so the result is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return result;
    }

    /**
     * A missing telephony manager counts as having a radio; only a device reporting
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * Setting a sound needs mounted external storage, a playlist, a valid row and an item that is
     * not a live stream. A ringtone also needs a phone radio. SetRingtoneService does the work
     * with the item, the playlist folder and the type.
     */
    private void setSoundFromTrack(int position, int type) {
        final String storageState = Environment.getExternalStorageState();
        boolean mountedAndReady = Environment.MEDIA_MOUNTED.equals(storageState);
        if (mountedAndReady) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream can't be used as a sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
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
     * Applies the repeat mode to the service, the playlist and the shared player preferences.
     * commit writes synchronously. A toast is shown only for a non-empty message; the options menu
     * passes null.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both the activity's playlist and the service's playlist get the mode, because they can be
     * different objects when the service plays another list. The choice is kept under
     * PLAYLIST_MODE.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the adapter on first use or gives the current one the playlist, scrolls to the row
     * saved under listIndex, then handles pending autoplay the same way onServiceConnected does.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio152742));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int position = preferences.getInt("listIndex", 0);
            final LinearLayoutManager layoutManager1 = this.layoutManager;
            if (layoutManager1 != null) {
                layoutManager1.scrollToPosition(position);
            }
        }

        // pendingAutoPlay is cleared only when both a playlist and a service are present;
        // otherwise it waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            // If a track is waiting to be played, start it now.
            if (autoPlayTrack >= 0) {
                final boolean matchedPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !matchedPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                final boolean matchedPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !matchedPlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and player state whenever the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * A fixed preferences file name for the player settings written by setRepeatMode and
     * setPlaylistMode.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from the playlist first, then from the service, and defaults to
     * SEQUENTIAL when neither is available.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first completely visible row as listIndex, using 0 when no row is completely
     * visible, plus the playlist's player state name and current index. refreshList reads
     * listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        final LinearLayoutManager manager = this.layoutManager;
        if (manager != null) {
            int position = manager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable list is refreshed: an expanded status triggers a
        // new expansion, and a saved one triggers a reload accepting files up to a day old. Other
        // statuses change nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status = Radio152742_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds to the service unless a binding exists or is pending, then registers the three local
     * receivers if they are not already registered. The UI is refreshed at once from whatever the
     * service reports.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The binding intent carries the START action and player type 3; BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent startIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set up a receiver to handle the results from the ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * True only when a service is present, this screen has a playlist, and the service's list has
     * the same id.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * The pause button shows only when playback is requested and the service is on this playlist;
     * in every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean forPlayback) {
        boolean playEnabled = forPlayback && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. An active service updates the
     * elapsed time, treating -1 as "0:00", and schedules progressUpdater. Removing pending
     * callbacks first keeps only one update chain running.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean isActive = audioService.isActive();
            if (isActive) {
                // Only set the track title if the title view hasn't been looked up yet.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Show the elapsed time and keep updating it while playing.
                final int msecs = audioService.getPosition();
                setElapsedTime(msecs != -1 ? TimeFormatter.format(msecs) : "0:00");
                if (audioService.isPlaying()
                        && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setElapsedTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the seek bar and elapsed time from the service position and schedules itself again
     * one second later while the service plays, so the chain ends by itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int msecs = audioService.getPosition();
                if (msecs != -1) {
                    seekBar.setProgress(msecs);
                    setElapsedTime(TimeFormatter.format(msecs));
                } else {
                    seekBar.setProgress(msecs);
                    setElapsedTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                final int msecs = audioService.getPosition();
                if (msecs != -1) {
                    setElapsedTime(TimeFormatter.format(msecs));
                } else {
                    setElapsedTime("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // The play button resumes at the playlist's current index, or at 0 without a
                // playlist.
                intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next are sent to it. Otherwise only
            // the playlist's current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Undoes onStart: saves the list unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds, unregisters the receivers and stops the timers. The cached title
     * and seek bar views are cleared so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Make sure the most current list is saved.
        if (playlistExpandable && !Radio152742_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Stop listening for broadcasts.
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        // The elapsed time is made visible again because the blinker may have stopped while it was
        // hidden.
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When true the share item always shows in the action bar; otherwise it is removed from the
     * menu.
     */
    private boolean shareOptionVisible = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only when a refresh is possible. A progress request made before
        // the menu existed is applied now through updateRefreshItem.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Shows the refresh progress, or remembers to do so once the menu item exists.
    private void updateRefreshItem() {
        // For example, if expandPlaylist runs before the menu exists, progressWhenReady becomes
        // true, and onCreateOptionsMenu calls this again once refreshMenuItem is set.
        boolean startRefresh;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startRefresh = false;
        } else {
            startRefresh = true;
        }
        progressWhenReady = startRefresh;
    }

    /**
     * Collapses the refresh item's action view if it exists and drops any deferred progress
     * request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Gives the manager, as its current playlist, one built with this screen's name, modes and id
     * but without tracks, then sends EXPAND with the ids of the four resource arrays. Saving after
     * expansion is requested in the same intent.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio152742_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio152742/radio_playlist_408352_260045_152742";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio152742_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio152742_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio152742_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio152742_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio152742_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio152742_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Merges a newly loaded list into the service. A service playing a list with another id is
     * left alone. When the service holds an object other than this screen's playlist, the new
     * list's current index is set to the track the service plays, found by item or else by uri.
     */
    private void syncPlaylist(Playlist sourcePlaylist) {
        if (audioService != null && sourcePlaylist != null) {
            Playlist targetPlaylist = audioService.getPlaylist();
            if (targetPlaylist != null) {
                if (!targetPlaylist.equals(playlist)) {
                    if (!targetPlaylist.hasSameId(sourcePlaylist)) {
                        return;
                    }
                    // Keep the current track of the new list in step with what the service plays.
                    int index = targetPlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the playing item.
                    // Otherwise the playing item is searched for in the new list; an index of -1
                    // or any other invalid index leaves the new list's current index unchanged.
                    if (index == -1 || !AudioItem.isSame(targetPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Reset the index based on the current content.
                        final AudioItem nowPlayingTrack = audioService.getCurrentItem();
                        if (nowPlayingTrack != null) {
                            index = sourcePlaylist.indexOf(nowPlayingTrack);
                            if (index == -1) {
                                index = sourcePlaylist.indexOfUri(nowPlayingTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (sourcePlaylist.isValidIndex(index)) {
                        sourcePlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, which savePlaybackState later
                // stores by name.
                sourcePlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(sourcePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager reads the playlist to save from its static current playlist, so that is set
     * before the SAVE request is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio152742.PlaylistManager.action.SAVE", null, this, Radio152742_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio152742_playlist.json");
        Radio152742_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Returns true if the cached file for the given name exists.
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Cancels any running track info fetch and drops the pending track and the service reference
     * before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        Radio152742 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingList = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The cancel flag is checked before each row, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record marked cached whose file is gone, or whose cache is
                                    // disabled, is marked not downloaded.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only when automatic downloading is on and
                                // the track is downloadable and not live. Rows shown as playing or
                                // streaming that are not the service's current track go back to
                                // STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. In any other state
                            // the record is left unchanged.
                            if (playingList && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run; a cached record whose
                    // file still exists is skipped without counting as a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The changed flag is boxed so onPostExecute can read it from the untyped result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A task cancelled after its background work finished still skips the redraw.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
