/*
 * Runs a radio playlist screen: a RecyclerView of stations or tracks, play/pause/stop controls and
 * a track-info dialog, all driven by a bound AudioService that does the actual playback. The
 * playlist is either built right away from resource arrays or, when the resources mark it
 * expandable, loaded, expanded and saved as JSON by Radio248044_PlaylistManager, whose results
 * return as local broadcasts to PlaylistManagerReceiver. onStart binds the playback service and
 * registers the receivers, and onStop saves, unbinds and unregisters them. Service broadcasts
 * reach AudioServiceReceiver, which updates title, time and buttons. Track-info fetches and
 * ringtone permission flows carry their state across callbacks in the pending* fields.
 */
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
 * Serves as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so taps and long-presses on rows arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio248044 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * One static checker is shared by every instance; isParentReachable asks it about the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted behind
     * the player controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can save it and onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared in onDestroy. Nearly every method
     * null-checks it, because the binding completes some time after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and audioCacheService are maintained by cacheConnection; cache operations fall
     * back to service intents when audioCacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it so it stops walking the playlist
     * once the screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated view of the track-info dialog (id 2). onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved across recreation and applied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The info* strings are what the track-info dialog displays. showTrackInfo sets them, and they
     * are saved and restored in the bundle so the dialog can be rebuilt after a rotation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. A non-null value restored in onCreate means a fetch was in
     * progress before recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task; it is cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask pendingTask;
    /**
     * hasNewHtml treats a URL equal to this value as not new, so a live stream with that URL gets
     * empty info straight away instead of starting a fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays say the playlist must be expanded. The playlist then comes
     * from the playlist manager service and is saved back in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point that has both a playlist and a service starts track 0. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the menu's refresh action. refreshSpinning remembers a spinner request made
     * before the menu existed, and onCreateOptionsMenu replays it. refreshAvailable decides
     * whether the refresh action is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be swapped for the service's instance when both describe the
     * same playlist, so the two share one current index.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the app-name resource id has not been resolved yet; onCreate fills it in once.
     */
    int iconResId = -1;

    /**
     * -1 in either field means no pending ringtone request. Together they carry the chosen type
     * and row across permission dialogs, the settings screen and the permission result.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Starting colours; applyToolbarTheme replaces them once a theme colour or toolbar swatch is
     * known.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * serviceBound is set by the connection callback. bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time while a connection is still pending.
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu offers. As
     * initialised, the ringtone, notification and alarm entries stay hidden and share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;

    /**
     * Flipped on every blink tick to alternate the time text between visible and invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here, such
     * as showTrackInfo's dialog work, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. onServiceConnected or
     * refreshPlaylistView consumes it, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its service field's get(). A null result
            // leaves audioService null, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            isProgressShown();
            // Runs after audioService is assigned, because refreshPlayerUi returns without doing
            // anything while the service is null.
            refreshPlayerUi();
            // If the service is paused on this playlist, blinking resumes so the frozen time is
            // visibly a pause.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The two sides are reconciled here. If the service already holds a non-empty playlist
            // that is the same as ours, the activity adopts the service's instance so both share
            // the current index and state. If the service has none, or an empty one, it is given
            // ours.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    boolean samePlaylistLoaded = playlist.isSamePlaylist(audioServicePlaylist);
                    if (samePlaylistLoaded) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(autoStartDefault());
                        autoStartDefault();

                        // The adapter is pointed at the adopted instance so the rows show the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(autoStartDefault());
                }
                autoStartDefault();

                // An explicit autoplay track starts only if the service is stopped, or is paused
                // on a different playlist (&& binds tighter than ||). Example: service paused on
                // this same playlist means nothing starts, but the request is still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here keeps autoPlayPending from also starting track 0 after an
                    // explicit track was handled.
                    return;
                }
                // With no explicit track, a pending request starts track 0 without checking what
                // the service is doing.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // The cache file names are set right after binding, ahead of any other call that would
            // use the service's cache.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFile("Radio248044_cache.dat");
            autoStartDefault();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The loader is dropped because it belongs to the service that just went away.
            pendingLoader = null;
            autoStartDefault();
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick sets visibility from the flag and then inverts it. Starting from false,
            // the first tick hides the text and the second shows it again.
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Updates the displayed position and reposts itself one second later while the service reports
     * playing. Once playback pauses or stops, the chain simply ends.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // With a seek bar the tick updates both bar and text and reposts on the bar.
                // Without one it updates only the text and reposts on the time view. A position of
                // -1 means the service has none and shows as 0:00.
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                    // The return keeps the seek-bar path from falling into the text-only path
                    // below.
                    return;
                }
                isProgressShown();
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setCurrentTime(formatTime(progress));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248044_activity_title);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventAction() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array rather than being hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Empty override, so the superclass's leave-hint handling is not invoked for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    // called when the view is being configured
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248044_activity_title);

        // The controls layout is inflated into the ViewStub at runtime. With View.NO_ID the
        // inflated root keeps the id from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button is looked up only if not already cached, and wired only if the
        // inflated layout contains it.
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
        // The list's own size does not depend on its contents, so item changes need no relayout of
        // the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconResId == -1) {
            iconResId = AppInfo.getAppNameResId(this);
        }

        // True when the info dialog was showing or a fetch was running before recreation. In that
        // case the saved-playlist load below accepts no age allowance.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // These bundle keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title text is assigned and shown in one step.
            if ((statusText = savedInstanceState.getString("StatusText")) != null) {
                setTrackTitle(statusText);
            }
            // Restored so onCreateOptionsMenu can start the spinner again if an expansion was
            // still running.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // -1 is the default and means no autoplay track was requested.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // If the manager is idle, this decides how the playlist is obtained. Expandable playlists
        // are loaded from the saved JSON and reported by broadcast. Otherwise the playlist is
        // built synchronously from the four resource arrays. If the manager is busy, its broadcast
        // will deliver the playlist instead.
        if (!Radio248044_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio248044_track_types, R.array.Radio248044_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Load the saved playlist, accepting one up to a day old unless track info is being shown
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // The four arrays are parallel per-track lists of files, titles, descriptions and
                // types.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio248044/radio_playlist_408352_260045_248044";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio248044_track_files, R.array.Radio248044_track_titles, R.array.Radio248044_track_descriptions, R.array.Radio248044_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // In a fresh onCreate both playlist and audioService are still null, so
                // getPlaylistOrder falls through to SEQUENTIAL here.
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id.
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Expandability is recomputed only on a fresh start. After recreation the value
            // restored from the bundle stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio248044_track_types, R.array.Radio248044_track_files);
                refreshAvailable = playlistExpandable;
            }
            // The options menu does not exist yet, so refreshItem is null and this call only sets
            // refreshSpinning for onCreateOptionsMenu to replay.
            if (Radio248044_PlaylistManager.isExpanding(this)) {
                updateRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the foreground colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    // called when the view is being destroyed
    @Override
    protected void onDestroy() {
        // The info task is cancelled with interruption allowed, and the item it was fetching is
        // dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // Only the reference is cleared; the binding itself was released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        // A background of -1 means no swatch colour, so the controls keep their current
        // background.
        if (bg != -1) {
            toolbarColor = bg;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(fg);
    }

    private void applyToolbarTheme(int fg) {
        // When fg is -1, the accent is the primary colour of the toolbar theme. If that theme
        // attribute does not resolve (0), accentColor keeps its previous value.
        if (fg == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                fg = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeId));
                accentColor = fg;
            }
        } else {
            accentColor = fg;
        }

        // By default, the tint is the same as the theme color
        tintColor = accentColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The tint is derived from the theme context and the chosen accent, replacing the
            // plain accent copy assigned just above.
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeContext(this, themeId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the accent. The title and
            // time text below get the same colour so the controls match.
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private SharedPreferences getPrefs() {
        // A named preference file, separate from the per-activity file getPreferences uses for the
        // scroll index and track state.
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The order comes from the activity's playlist first, then from the service, and is SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shuffleMode = null;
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

    /**
     * The mode is applied to the activity's playlist and to the service's playlist (these may be
     * the same object), then stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist list = audioService.getPlaylist();
            if (list != null) {
                list.shuffleMode = shuffleMode;
            }
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            // Stored by enum name and committed synchronously.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }
        // A null or empty text makes the change silent; the options-menu path passes null.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Repeat mode applied when there is no current playlist to take it from.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The service is updated through its setter before the activity's playlist field, and the mode
     * is then persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The Toast is created on first use with empty text and then given the real message. Later
     * calls reuse the same object.
     */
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
     * Acts only while the service holds this playlist. It shows the position (-1 becomes 0:00)
     * and, while playing, restarts the one-second ticker. removeCallbacks comes first so a second
     * chain of ticks is never stacked on the first.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is fetched from the service only while the view is uncached, which is
                // the case after playTrack or onStop cleared trackTitleView.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTitle());
                }
                int progress = audioService.getPosition();
                String time = (progress != -1 ? TimeFormatter.format(progress) : "0:00");
                setCurrentTime(time);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressTicker);
                        currentTimeView.postDelayed(progressTicker, 1000L);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            // Play/pause visibility follows whether the service is playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text still survives
     * recreation.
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

    private void setCurrentTime(String progress) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(progress);
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Builds the share text: title, then a bracket of whichever of album, artist and year exist,
     * then the URL, all wrapped in the listening_to string. Example: title "Morning Show", album
     * "Live", year "1999", no artist gives "Morning Show (Live, 1999)". Artist without album gives
     * "Morning Show (Artist, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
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
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                String url = item.url;
                // The URL is appended after a space only when the item reports hasUrl.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += url;
                }
                text = title;
            } else {
                // Without a title the text is the URL alone, or empty when there is no URL.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Records the first completely visible row; NO_POSITION (for example an empty list)
            // becomes 0. refreshPlaylistView scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's player state and current track are stored next to the
                        // scroll index in the activity's preference file.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Expanding the refresh action view shows its spinner. If the menu is not built yet, the
     * request is kept in refreshSpinning for onCreateOptionsMenu.
     */
    private void updateRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and clears the pending flag in either case.
     */
    private void clearRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Constant false; this is the value onServiceConnected passes to the service's setAutoStart.
     */
    private static boolean autoStartDefault() {
        return false;
    }

    private static boolean timeBlinkDefault() {
        return false;
    }

    private static boolean isProgressShown() {
        return true;
    }

    private static boolean isNowPlayingShown() {
        return true;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Blinking stops only when the time view exists. The view is then forced visible so a stop
     * during a hidden phase does not leave the time blank.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both the seek bar and the time text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Sets the playlist index first so the service receives the playlist already pointing at the
     * requested track. Playback is started through startService with TRACK_INDEX, so the service
     * runs beyond the binding. If the adapter has no item there or the service is null, the index
     * changes but nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next refreshPlayerUi fetch the new track's
            // title.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected
            // refreshes the UI later; the return skips a refresh that would do nothing without a
            // service.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing is treated as false unless the service is playing this playlist. Example: the
        // service playing another screen's playlist leaves the play button showing here.
        if (!(playing && isPlaylistPlaying())) {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports false only when a TelephonyManager exists and its phone type is NONE; with no
     * manager it assumes a phone radio is present.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasRadio = false;
        }
        return hasRadio;
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches to ours, whether that
     * playlist is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The type constants are 1, 2 and 4. Context-menu groups and permission request codes use 1, 2
     * and 3 instead, and applyRingtoneWithPermission and onRequestPermissionsResult map 3 to
     * ALARM_SOUND.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 4;

    /**
     * Any value other than the three constants, including 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RINGTONE:
                id = R.string.ringtone;
                break;
            case NOTIFICATION_SOUND:
                id = R.string.notification_sound;
                break;
            case ALARM_SOUND:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for a ringtone a phone radio present. Each failed check ends with a long
     * toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * type, and reports back to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.itemAt(index) : null;
                if (item != null) {
                    boolean isLiveStream = item.kind.isLiveStream();
                    if (isLiveStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The pending fields are cleared at once, on the calling thread. The dialog work is posted
        // to the main-thread handler because fetch callbacks may arrive from elsewhere.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3); // Remove the progress dialog
                    String shoutcast = "";
                    // With no info, or the shared empty instance, only the item's title is shown
                    // and no listener statistics.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        infoTitle = item.title;
                    } else {
                        // Example: item title "Morning Show" and stream title "Track A" give
                        // "Morning Show", a blank line, then "Track A".
                        String newline = System.getProperty("line.separator");
                        String title = trackInfo.getTitle();
                        if (title.length() > 0) {
                            infoTitle = item.title;
                            infoTitle += newline;
                            infoTitle += newline;
                            infoTitle += trackInfo.getTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // A non-zero online value selects the online label. The following lines
                        // add listener counts, peak, maximum and bitrate, one per line.
                        String status = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast =
                                status + newline +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoShoutcast = shoutcast;
                    infoDescription = item.description;
                    // The scroll offset is reset so a new result opens at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2); // Show the result

                    hasNewHtml(item.url);
                }
            });
        }
    }

    private boolean hasNewHtml(String html) {
        // A null URL is never new. A URL equal to lastBadHtml is not new either, so the caller
        // shows empty info instead of fetching again.
        return (html != null && !html.equals(lastBadHtml));
    }

    private boolean isCached(String path) {
        // Asks the cache service where the path would be cached and checks that the file exists;
        // with no service or an empty path the answer is false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's current track. If the
     * service's previous playlist is a different one altogether, the method returns and the
     * service keeps it. A service with no playlist simply receives the list.
     */
    private void migratePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                if (!oldList.equals(playlist)) {
                    if (!oldList.isSamePlaylist(list)) {
                        return;
                    }
                    int oldIndex = oldList.currentIndex();
                    // The old index is reused if it still points at the service's current item.
                    // Otherwise the new list is searched by item, then by URL. Example: a current
                    // item that moved from row 4 to row 6 is found at 6.
                    if (oldIndex == -1 || !AudioItem.isSameItem(oldList.itemAt(oldIndex), audioService.getCurrentItem())) {
                        // Look for the same item in the newly loaded list
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldIndex = list.indexOf(item);
                            if (oldIndex == -1) {
                                oldIndex = list.indexOf(item.url);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index that the search could not find, -1, is left unapplied.
                    if (list.isValidIndex(oldIndex)) {
                        list.setCurrentIndex(oldIndex);
                    }
                }
                // Update the playback state from the old list
                list.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    private void expandPlaylist() {
        // Stores a template playlist with the manager through a static setter, then sends EXPAND
        // with the four resource array ids and the JSON filename. SAVE_AFTER_EXPANDING makes the
        // manager save the result, which is why the PLAYLIST_EXPANDED handler does not save again.
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio248044_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio248044/radio_playlist_408352_260045_248044";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Radio248044_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248044_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248044_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248044_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248044_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio248044_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status clears it.
        updateRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMillis. The reply
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.action.LOAD", null, this, Radio248044_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio248044_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on first use and afterwards only given the new playlist, so the
        // RecyclerView keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248044));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row index savePlaylistState stored, or to 0 if none was stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // A pending autoplay request is consumed here whether or not it starts anything. Playback
        // starts only if the service is stopped, or is paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before SAVE is sent, since
     * the intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.action.SAVE", null, this, Radio248044_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio248044_playlist.json");
        Radio248044_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Remembers the request and asks the user first. OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult matches. Cancel, back or dismissal
     * clear the pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * With storage permission already granted, the ringtone is applied at once and the pending
     * fields are cleared. Otherwise permission is requested (after a rationale dialog when Android
     * suggests one) with the type 1 to 3 as request code, and onRequestPermissionsResult finishes
     * the job.
     */
    private void applyRingtoneWithPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the pending type stored just before
                                        // the dialog opened.
                                        ActivityCompat.requestPermissions(Radio248044.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request types 1, 2 and 3 map to the RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND
            // constants.
            switch (type) {
                case 1:
                    setRingtone(itemIndex, RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, NOTIFICATION_SOUND);
                    break;
                case 3:
                    setRingtone(itemIndex, ALARM_SOUND);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * From Android M the write-settings grant is a runtime setting queried through
     * Settings.System.canWrite. Earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the grant re-checked directly. When it is granted, the
        // flow continues to the storage-permission step with the remembered type and row.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    applyRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type 1 to 3 from applyRingtoneWithPermission. On a
        // grant the remembered row is applied. Pending state is cleared afterwards for every code,
        // including ones passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, NOTIFICATION_SOUND);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Shows a fixed "no current track" message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Open the share dialog
                String text = "";
                // The share text prefers the service's current title, unless it equals the
                // no_track string, plus the current item's URL. Otherwise it falls back to the
                // playlist's current item, and finally to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = buildNowPlayingText(playlist.currentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, iconResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                // Reload the data
                savePlaylistState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle mode is applied and the item is then also offered to the superclass,
                // because processed is set false.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                processed = false;
                break;
        }
        // Unprocessed items return whatever the superclass returns.
        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When the share action is visible it is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareActionVisible) {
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

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts; the handler reads
     * the action but changes no state.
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
     * Receives playlist manager results: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds the one being replaced. In that case the service is given the new list
                // afterwards.
                boolean samePlaylistLoaded = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // The repeat and shuffle modes are taken from the outgoing playlist so the user's
                // choices survive a reload. Example: repeat set to ALL_TRACKS with a saved file
                // holding OFF keeps ALL_TRACKS.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist list = Radio248044_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // Reset the transient state
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Migration runs before refreshPlaylistView, so the autoplay checks there
                    // compare against the service's updated playlist.
                    migratePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded playlist is written back to the manager right away.
                    savePlaylist();
                    if (samePlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    timeBlinkDefault();
                    isProgressShown();
                    refreshPlayerUi();
                    // Blinking resumes if the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    autoStartDefault();
                }
            } else if ("net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load except the save, which the manager already did after
                // expanding. The spinner is cleared even when no list was produced.
                boolean samePlaylistLoaded = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist list = Radio248044_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // Reset the transient state
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    migratePlaylist(playlist);

                    refreshPlaylistView();
                    if (samePlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    autoStartDefault();
                }
                clearRefreshSpinner();
            } else if ("net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for a name outside the enum. Only ERROR_EXPANDING has
                // an effect, stopping the spinner.
                String status = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Could not expand the playlist
                            clearRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            autoStartDefault();
        }
    }

    /**
     * Handles playback broadcasts from the audio service and updates title, time, buttons and
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so playback started
            // by another screen does not change these controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the title comes from the service, pause is shown,
                    // blinking stops and the progress is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // On stop the title is blanked, unless it already shows the no_track message.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing: {
                        timeBlinkDefault();
                        isProgressShown();
                        // refreshPlayerUi restarts the one-second ticker, because the ticker chain
                        // ends whenever playback pauses.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the row marking the current track
                // follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                // The position from the broadcast updates the seek bar when present and always
                // updates the time text.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(formatTime(progress));
                } else {
                    isProgressShown();
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setCurrentTime(formatTime(progress));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingShown();
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message. Non-empty text while the service is
                // stopped becomes blank if the title is not already no_track, so a stopped player
                // does not keep showing stale text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the title text.
                String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the service's playback state. It returns whether anything changed so onPostExecute can
     * redraw the rows. The activity field must be set before execute, as every step reads through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio248044 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataSetChanged = false;

            Playlist list = activity.playlist;
            if (list != null && activity.audioCacheService != null) {
                boolean keepCachedAudio = CacheSettings.isCacheEnabled();
                boolean autoCacheAudio = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The current item is taken from the service only when the service holds this
                    // playlist. Otherwise a placeholder item is used for the per-row comparison.
                    boolean inSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = inSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int sz = activity.playlist.size();
                    // The loop also checks isCancelled, so cancelling in onStop ends the pass
                    // early.
                    for (int ii = 0; ii < sz && !isCancelled(); ii++) {
                        AudioItem item = activity.playlist.itemAt(ii);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isCurrent = item.matches(current);
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // For downloaded entries a cached flag is cleared when keeping cached
                            // audio is off or the file is gone. A DOWNLOADED state is promoted to
                            // cached when the file exists and caching is kept, and otherwise reset
                            // to NONE.
                            if (cacheItem.cached) {
                                if (!(keepCachedAudio && activity.isCached(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    dataSetChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCachedAudio && activity.isCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                dataSetChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading when automatic caching is allowed
                            // and the item is cacheable and not a live stream. PLAYING or
                            // STREAMING marks left on rows that are not current are reset to
                            // STOPPED.
                            if (autoCacheAudio && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.kind.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!inSamePlaylist || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                dataSetChanged = true;
                            }
                        }
                        // The current row's state mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. When stopped the row is left as it is.
                        if (inSamePlaylist && isCurrent) {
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
                            activity.audioCacheService.setItemStatus(url, newState);
                            dataSetChanged = true;
                        }
                    }
                } else {
                    // Without a playback service only the cached-flag reconciliation runs.
                    int sz = activity.playlist.size();
                    for (int ii = 0; ii < sz && !isCancelled(); ii++) {
                        AudioItem item = activity.playlist.itemAt(ii);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (keepCachedAudio && activity.isCached(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCachedAudio && activity.isCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            dataSetChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(dataSetChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataSetChanged = (Boolean) result;
            // The redraw happens on the main thread, and only if the task was not cancelled and
            // something changed.
            if (!isCancelled() && dataSetChanged.booleanValue() && activity.recyclerView != null) {
                // Update the display
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playMode = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 3. The flags keep a second bind from
        // being issued while one is pending or held.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only if it is not already
        // registered; onStop unregisters them and resets the fields to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio248044.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date if the service was already connected.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or expanding
        // one.
        if (playlistExpandable && !Radio248044_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and refreshPlayerUi
        // re-sets the title.
        trackTitleView = null;

        seekBar = null;

        clearRefreshSpinner();
        stopBlinking();
        if (currentTimeView != null) {
            // Stops the ticker chain posted on the time view.
            currentTimeView.removeCallbacks(progressTicker);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's status decides the next step: EXPANDED re-runs
        // the expansion, and SAVED reloads the file with a one-day age limit.
        if (playlistExpandable) {
            AdManager.restart();
            PlaylistStatus status = Radio248044_PlaylistManager.getStatus(this);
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
    protected void onPause() {
        super.onPause();

        // The scroll position and track state are saved every time the screen leaves the
        // foreground.
        savePlaylistState();

        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read live from the open info dialog; otherwise the stored value
        // is not written and defaults to 0 on restore.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info dialog's OK and cancel handlers clear showingTrackInfo so a later save does
            // not restore it.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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
                break;

            // Cancelling the progress dialog aborts the fetch and removes the dialog, so the next
            // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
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
        if (id == 2) {
            // Fills the info dialog from the info* fields. For artist, album, year, stream
            // statistics and description, the heading, separator line and text are shown together
            // when the value is non-empty and hidden together when it is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView fieldTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (fieldTextView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    fieldTextView.setText((infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title)));
                }
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                fieldTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (fieldTextView != null) {
                        fieldTextView.setText(infoArtist);
                        fieldTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (fieldTextView != null) {
                        fieldTextView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                fieldTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (fieldTextView != null) {
                        fieldTextView.setText(infoAlbum);
                        fieldTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (fieldTextView != null) {
                        fieldTextView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                fieldTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (fieldTextView != null) {
                        fieldTextView.setText(infoYear);
                        fieldTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (fieldTextView != null) {
                        fieldTextView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                fieldTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (fieldTextView != null) {
                        fieldTextView.setText(infoShoutcast);
                        fieldTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (fieldTextView != null) {
                        fieldTextView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                fieldTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (fieldTextView != null) {
                        fieldTextView.setText(infoDescription);
                        fieldTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (fieldTextView != null) {
                        fieldTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Opening the progress dialog starts the fetch for pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams with a new URL get a stream-info task. Those with a URL equal to
                // lastBadHtml show empty info at once.
                if (item.kind.isLiveStream()) {
                    if (hasNewHtml(item.url)) {
                        // pendingItem stays set while the task runs so a recreation during the
                        // fetch can save it.
                        pendingItem = item;
                        StreamInfoTask2 infoTask = new StreamInfoTask2(new Radio248044StreamInfoCallback(this, item));
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener callback = new Radio248044TagInfoListener(this, item);
                // Asset items are read through a file descriptor at folder/url. Example: folder
                // "audio" and url "a.mp3" open "audio/a.mp3". If opening fails, the pending state
                // is cleared and a blank-info runnable is posted.
                if (item.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(callback);
                    pendingTask = infoTask;
                    try {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio248044BlankTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                // Items that are neither live streams nor assets are read from their URL by
                // StreamInfoTask.
                StreamInfoTask infoTask = new StreamInfoTask(callback);
                pendingTask = infoTask;
                infoTask.execute(new String[]{item.url});
                return;
            }
            // With no item to fetch, an error runnable is posted instead.
            if (handler != null) {
                handler.post(new Radio248044TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts it at the current index, or
                    // at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", (playlist != null ? playlist.currentIndex() : 0));
                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it holds this playlist. Otherwise
                // only the local current index moves and the rows are redrawn.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
                // new mode.
                Playlist.ShuffleMode mode = getPlaylistOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
                // getRepeatMode when there is no playlist.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode();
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
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventAction();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the row position and its group id the action, and
        // onContextItemSelected reads both back. The track-info entry (group 6) is added only when
        // the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 means no row, and such items go to the superclass.
        int postion = item.getItemId();
        if (postion == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                // Setting pendingItem before showDialog(3) lets onPrepareDialog find the item and
                // start the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(postion);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.kind.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3); // Show the progress dialog
                    }
                }
                break;
            // Groups 1 to 3 first make sure settings may be written, then go through the
            // storage-permission step.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, postion);
                    } else {
                        requestWriteSettingsPermission(1, postion);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, postion);
                    } else {
                        requestWriteSettingsPermission(2, postion);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, postion);
                    } else {
                        requestWriteSettingsPermission(3, postion);
                    }
                }
                break;
            case 4:
                // Sharing a row uses the same text builder as the options-menu share, with the app
                // name as fallback.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem songItem = playlist.itemAt(postion);
                        if (songItem != null) {
                            String text = buildNowPlayingText(songItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getName(this, iconResId));
                            }
                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the row and then plays it. The play PendingIntent carries the track index,
            // the playlist id, the manager prefix, the title and a nested PendingIntent that
            // reloads the saved playlist. Each PendingIntent gets its own request code from
            // IdGenerator, so one does not match and reuse another.
            case 11: {
                if (playlist != null) {
                    AudioItem songItem = playlist.itemAt(postion);
                    if (songItem != null && songItem.isCacheable() && !songItem.kind.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist list = playlist;
                        String title = songItem.title;

                        Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", postion);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio248044_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio248044_PlaylistManager.createLoadIntent(this, "Radio248044_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(songItem.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", songItem.url);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            // Downloads the row without playing it, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem songItem = playlist.itemAt(postion);
                    if (songItem != null && songItem.isCacheable() && !songItem.kind.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(songItem.url);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", songItem.url);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;
            case 13: {
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem songItem = playlist.itemAt(postion);
                    if (songItem != null) {
                        audioCacheService.cancelDownload(songItem.url);
                    }
                }
            }
            break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrack(postion);
                getEventAction();
                getActivityTitleForAnalytics();
            }
            break;
            case 16: {
                // Pause (16) and stop (17) act only when the row is the service's current track in
                // this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(postion)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(postion)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case 18: {
                // Resets the row's saved position to zero. For the row being played the service's
                // own position is reset as well. When neither the row is playing nor a cache
                // service is bound, nothing changes and no redraw happens.
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(postion);
                    boolean cacheChanged = false;
                    if (isPlayingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(postion), 0);
                        }
                        cacheChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(postion), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: {
                // Deletes the row's download, through the bound service or a DELETE intent.
                if (playlist != null) {
                    AudioItem songItem = playlist.itemAt(postion);
                    if (songItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(songItem.url);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", songItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
}
