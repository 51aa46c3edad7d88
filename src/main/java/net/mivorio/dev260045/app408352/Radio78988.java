/*
 * Lists the tracks of a radio playlist in a RecyclerView and controls their playback by binding to
 * AudioService and sending it action intents. The playlist is either built at once from resource
 * arrays or, when those arrays mark it expandable, loaded or expanded in the background by
 * Radio78988_PlaylistManager. That manager's local broadcasts hand back a new playlist, which is
 * synced with the service's playlist and pushed into the adapter. Broadcasts from the audio
 * service drive the track title, time label, play/pause buttons and a blink timer. onStart binds
 * the service and registers the receivers; onStop undoes both and saves an expandable playlist.
 * Context menu items carry the track index as item ID and the action as group ID, and
 * onContextItemSelected routes them to playback, download, share, track-info or ringtone actions.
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

/**
 * Activity that lists the tracks of the radio playlist in a RecyclerView
 * and controls their playback through the AudioService.
 */
public class Radio78988 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean debugEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper;
     * showTrackInfo and the track-info error paths use it to reach the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Body background colour taken from onToolbarSwatchReady and painted onto the music_controls
     * layout.
     */
    private int playerColor;
    /**
     * Starting tint, kept as is until applyToolbarColor finds a toolbar theme attribute or is
     * given an explicit colour.
     */
    private int tintColor = -536870913;
    private int toolbarTintColor = -536870913;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides between load/expand and a direct build in onCreate, and enables saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set when refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu replays it through showRefreshAction. refreshNeeded decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    private MenuItem refreshItem;

    /**
     * Receivers are registered through this manager, so only broadcasts sent inside this app's
     * process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Track-info dialog state; every field from here to trackInfoDescription is written to the
     * saved-instance bundle and restored in onCreate, so an open dialog survives a configuration
     * change.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched and the task fetching it; both are cleared when the info
     * arrives, the fetch is cancelled, or the activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewHtml: a live-stream uri equal to this value is treated as not new, so its
     * info is not fetched again. Volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private boolean autoPlayPending;
    /**
     * -1 means the app ID has not been looked up yet; onCreate fills it from AppInfo, and it is
     * then used to get the app name for fallback share text.
     */
    int appId = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private Playlist playlist;
    /**
     * -1 in both means no ringtone request is pending; the request methods set them, and
     * permission results or the write-settings screen consume and reset them.
     */
    private int pendingRequestType = -1;
    private int pendingPosition = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read from preferences on each onStart; the service itself is always told player type 3 by
     * this activity.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * serviceBinding marks a bind call already made, so onStart does not bind twice before
     * onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu; the same flags gate both building the menu entries
     * and handling them, so only share is offered with these values.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private int lastRotation = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when none; whichever of
     * onServiceConnected or setupAdapter first sees both a playlist and a service consumes it and
     * resets it.
     */
    private int autoPlayTrack = -1;
    private CacheLoader pendingLoader;

    /**
     * Connection for AudioService; the service pushes state changes through AudioServiceReceiver,
     * and this connection gives direct access for queries and playlist hand-over.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service object, which is unwrapped directly, so
            // this depends on the service running in the same process.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Brings the title, time label and buttons up to date at once instead of waiting for
            // the next service broadcast.
            updateNowPlaying();

            // If the player is paused, keep the time label blinking.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Use the service's playlist if it is the same as this activity's one.
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds an equivalent playlist, the activity adopts that
                // very object so both sides see the same current index and state; otherwise the
                // activity's own playlist is handed to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 and auto-save off are set every time this activity gives
                        // or adopts a playlist, so the service always treats it as this activity's
                        // playlist.
                        audioService.playerType = 3;
                        audioService.setAutoSave(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no current playlist, so this activity sets it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoSave(false);
                }

                // If a track was requested before the service was bound, start playing.
                if (autoPlayTrack >= 0) {
                    // Auto-play only starts when the service is stopped, or paused on a different
                    // playlist. Example: AutoPlayTrack is 2 and the service is paused on this same
                    // playlist, so nothing plays and autoPlayTrack is still reset to -1.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // autoPlayPending is reset to false in onCreate, so this branch runs only when
                    // something sets it to true later.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
    };

    /**
     * Connection for AudioCacheService; once connected, the service gets its working cache file
     * and the activity's own cache file to load, and on disconnect any pending loader is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio78988_cache.dat");
        }
    };

    /**
     * Each tick shows or hides the time label and flips the flag. Since timeLabelVisible starts
     * false, the first tick hides the label, the second shows it, and so on; it runs while paused
     * and is stopped with the label forced visible in every other state.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                    timeLabelVisible = !timeLabelVisible;
                }
            }
    });
    /**
     * Declared after blinkTimer, which is fine because the runnable reads it only when it ticks.
     */
    private boolean timeLabelVisible = false;

    // Updates the seek bar and the time label once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service reports playing, so a pause or stop
        // ends the loop without explicit removal. A position of -1 means no position and shows
        // "0:00".
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // With a seek bar the loop is posted on the seek bar, otherwise on the time
                    // label.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label changes; setCurrentTime looks the label
                // up first, so it is resolved before the repost below.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Called by the base class to inflate this activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views, restores saved state, reads the auto-play extra and then either starts a
     * playlist load or builds the playlist immediately from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored for onStart and onStop, which register and unregister the three receivers with
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78988_activity_title);

        // Set up the playback controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout; View.NO_ID keeps the ids defined in
        // that layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead
            // of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button lookup may return null; a missing button is left without a listener, and
        // updatePlayPauseButtons retries the lookup later.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that item changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track-info dialog was open or its fetch was running before the restart; it
        // forces a max age of 0 for the playlist load below.
        boolean gettingTrackInfo = false;
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        if (savedInstanceState != null) {
            // Restore state from before orientation change
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The keys here must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0 /*default*/);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes back into the title view, so an error or now-playing
            // text survives rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh-progress flags and the expandable flag are restored so the menu built later
            // shows the right refresh state.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read on every creation; -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is idle, the playlist is loaded or built now; if it is already
        // loading or expanding, the result comes later through PlaylistManagerReceiver.
        if (!Radio78988_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78988_track_types, R.array.Radio78988_track_files);

            // For an expandable playlist the refresh menu item is kept, and the saved JSON
            // playlist is requested instead of being built here.
            if (playlistExpandable) {

                refreshNeeded = true;

                // Load the saved playlist if it is less than a day old.
                long maxAge = 60 * 60 * 24 * 1000L; // milliseconds
                // A max age of 0 is sent instead of one day while track info is shown or being
                // fetched.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the playlist is built in place from the files, titles,
                // descriptions and track-type arrays, with automatic expansion, the stored shuffle
                // mode and repeat off.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio78988/radio_playlist_408352_260045_78988";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Radio78988_track_files,
                        R.array.Radio78988_track_titles,
                        R.array.Radio78988_track_descriptions,
                        R.array.Radio78988_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.activityClassName = getClass().getName();
                // The adapter is set up right away because no manager broadcast will follow in
                // this branch.
                playlist = resourceExpander.build();

                setupAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, both flags are computed from resources;
            // after a restart the restored values are kept.
            if (savedInstanceState == null) {
                // Without saved state, deduce the expandable flag directly from the resources.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio78988_track_types, R.array.Radio78988_track_files);
            }

            // While an expansion runs the refresh action shows progress; PLAYLIST_EXPANDED or an
            // expansion error hides it.
            if (Radio78988_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads if necessary
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation is remembered in lastRotation.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Binds the audio service and registers the three local receivers each time the activity
     * becomes visible; onStop undoes all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is re-read on each start, so a change made in settings is
        // picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop unregisters and nulls each receiver, so every start registers a fresh instance
        // and none is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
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

        // Listens for the set-ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService is only cleared in onDestroy, so after a restart this refresh uses the
        // previous binding's reference until onServiceConnected replaces it; on the first start it
        // is null and nothing happens.
        updateNowPlaying();
    }

    /**
     * Tells the base class to show its toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The body is empty and the base implementation is not called, so leaving the app triggers
     * nothing here.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Request codes 1, 2 and 3 are the ringtone request types used by requestRingtonePermission.
     * Example: code 2 granted sets the track at pendingPosition as the notification sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, whether granted, denied or for
        // another code, so a stale track index cannot be reused.
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist if it is no older than the
     * given age; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.action.LOAD", null, this, Radio78988_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78988_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through a static setter before the service starts, so
     * the service saves the current object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.action.SAVE", null, this, Radio78988_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78988_playlist.json");
        Radio78988_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell with the same name and modes as the resource build and leaves
     * the filling to the manager. The manager gets the array resource ids and is told to save
     * after expanding, so no separate save follows.
     */
    private void expandPlaylist() {
        // The application context is used for this service intent.
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78988_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio78988/radio_playlist_408352_260045_78988";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName = getClass().getName();
        Radio78988_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78988_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78988_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78988_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78988_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78988_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress until PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshAction();
    }

    /**
     * Creates a {@link android.support.v7.widget.RecyclerView.Adapter} for the
     * {@link android.support.v7.widget.RecyclerView}
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Creates the adapter once; later playlists only replace the adapter's data, so scroll
        // state and listeners stay in place.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78988);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by savePosition, so the list reopens at the first fully visible
        // row from last time.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Same auto-play rule as onServiceConnected, for the case where the service connected
        // before the playlist existed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track and with nothing pending, the method ends here and
                // autoPlayPending is left unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Uses Playlist.isSamePlaylist rather than object identity, so an equivalent copy held by the
     * service counts as this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Refreshes title, time and buttons only when the service is playing this activity's playlist;
     * for any other playlist the controls are left as they are.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                // The title is set only while trackTitleView is still unresolved; playTrack and
                // onStop clear that field to force a refresh here.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Any pending update is removed before reposting, so at most one progressUpdater
                // loop runs at a time.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A service playing some other playlist counts as not playing here, so the play button
        // stays visible.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            // Buttons are looked up again if onCreate found none; the play and pause buttons are
            // never visible together.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Releases the service binding and receivers when the activity is no longer visible, and saves
     * an expandable playlist.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, since an expansion
        // saves its result itself.
        if (playlistExpandable && !Radio78988_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling makes the sync loop stop at its next isCancelled check and keeps
        // onPostExecute from refreshing the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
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

        // The label is left visible and its update loop removed, so it neither stays hidden nor
        // ticks while stopped.
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Both views are cleared so they are looked up again and the title is refreshed by
        // updateNowPlaying after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track-info fetch so its result cannot arrive after the activity is
        // gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The only place the service reference is cleared; onStop unbinds but keeps it.
        audioService = null;

        super.onDestroy();
    }

    /**
     * The action view can only be expanded once the menu exists; before that the flag is stored
     * and onCreateOptionsMenu calls this again.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu build does not show progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Pins share to the action bar when enabled, keeps refresh only when refreshNeeded, and
     * replays refresh progress requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu through its three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that leave retval false fall through to the base class at the end.
        boolean retval = true;

        switch (item.getItemId())
        {
            // The scroll position is saved before expanding, so the rebuilt list can reopen at the
            // same row.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            // Only shows a toast, whatever track is playing.
            case R.id.goto_current_track: {
                String toast = getString(R.string.no_current_track);
                Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                break;
            }

            // Share text starts from the service's now-playing text and current item uri; without
            // an active service it uses the playlist's current item; as a last resort it names the
            // app.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    // Example: title "Song" and a shareable uri give the listening_to text for
                    // "Song" followed by a space and the uri.
                    if (item1 != null && item1.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }

            // Shuffle items return false after applying the mode, so the base class also sees
            // them.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                retval = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retval = false;
                break;
            }

            // Repeat items count as handled only when a playlist exists; otherwise the base class
            // gets them.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retval = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retval = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retval = false;
                }
                break;
            }

            // Stop goes through a service intent rather than a direct call, the same way as the
            // stop button.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            default: {
                retval = false;
            }
        }

        if (retval == false) {
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Writes the track-info state and refresh flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is read live, so a reopened dialog returns to the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        // Refresh progress state is kept so a menu built after rotation can show progress again.
        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", refreshNeeded);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is kept across a configuration change; the flag stays set until the
     * next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the activity comes back from stopped, an expandable playlist is refreshed according to
     * the manager's last recorded status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // EXPANDED leads to a new expansion, SAVED to a load accepting data up to one day old;
            // any other status does nothing.
            PlaylistStatus status = Radio78988_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Allow up to one day between loading from saved playlist
                long maxAgeMilliseconds = 1000 * 60 * 60 * 24;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms.
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // With the right now granted, the stored request continues to the storage-permission
            // step; both pending values must still be set.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingPosition != -1) {
                    requestRingtonePermission(pendingRequestType, pendingPosition);
                }
            } else {
                // Without the right the pending request is dropped.
                pendingRequestType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Colours the player controls: -1 means take the toolbar theme's text colour, any other value
     * is used directly as the tint.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, toolbarTheme));
            }
        } else {
            tintColor = color;
        }
        // The toolbar tint starts as the same colour and is refined by the theme's tint for that
        // colour when the theme attribute exists.
        toolbarTintColor = tintColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.obtainAttributes(this, toolbarTheme), tintColor);
        }

        // Set the footer button colors to the text color
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Views are looked up fresh rather than through the fields, so this also works before the
        // fields are set; icons use SRC_IN so only their shape takes the tint.
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called with colours picked for the toolbar; -1 as body colour leaves the controls'
     * background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyBackgroundColor, int toolbarBackgroundColor) {
        if (bodyBackgroundColor != -1) {
            playerColor = bodyBackgroundColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(playerColor);
            }
        }

        applyToolbarColor(toolbarBackgroundColor);
    }

    /**
     * Stores the first fully visible row, the player state name and the current track in the
     * activity's private preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, 0 is stored so the list reopens at the top.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Remember current position to restore it when user comes back
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Save the player state and the current track
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Routes the player control buttons; transport buttons become service intents, and the mode
     * buttons change playlist settings.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the current playlist to the service first and asks for its
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    getAnalyticsEvent();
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
                // Prev and next go to the service only when it plays this playlist; otherwise only
                // the local playlist index moves and the list redraws.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                Playlist.ShuffleMode m = getPlaylistMode();
                if (m == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a
                // playlist the cycle starts from OFF.
                Playlist.RepeatMode m = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (m) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        String activityName = "Radio";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * Type and title reported to analytics by the base class.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78988_activity_title);
    }

    /**
     * The base class uses this to decide whether the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Loads ads again into the same layout used in onCreate once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Switches read by the base class; getParentClassNamesArray returns the class names from the
     * activity_000_classes array.
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Handles a context menu item. The item ID holds the track index and the
     * group ID selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        Intent downloadIntent;
        Intent serviceIntent;
        RecyclerView.Adapter adapter;

        // -1 as item ID means the item did not come from onCreateItemContextMenu, so the base
        // class handles it.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // A matched group that fails its conditions breaks out of the switch and still returns
        // true at the end, so the item counts as consumed.
        int group = menuItem.getGroupId();
        switch (group) {
            // Stores the item and opens dialog 3; onPrepareDialog starts the fetch, and
            // showTrackInfo later replaces dialog 3 with dialog 2.
            case 6: { // track info
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        playlistItem.trackType.isLiveStream();
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Ringtone, notification and alarm all need the write-settings right first, then the
            // storage permission; the group number doubles as the request type.
            case 1: { // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            }

            case 2: { // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            }

            case 3: { // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            }

            // Shares the selected track's text; without a playlist or item a toast is shown and
            // nothing is sent.
            case 4: { // share
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String shareText = getNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }

            // Downloads the track and plays it when finished; only for downloadable items that are
            // not live streams.
            case 11: { // download and play when finished
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);

                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps this one from matching
                        // and replacing an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist activityPlaylist = playlist;
                        String title = item.title;

                        // Play the track once the download is complete.
                        Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null,
                                this, AudioService.class);
                        // The play intent fired after the download names the track, player type 3,
                        // the playlist id, the manager's action prefix and the title, if any.
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (activityPlaylist != null) {
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", activityPlaylist.id);
                        }
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio78988_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                        }
                        // A PendingIntent that reloads the saved playlist goes along inside the
                        // play intent.
                        Intent loadPlaylistIntent = Radio78988_PlaylistManager.createLoadIntent(this, "Radio78988_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestCode, loadPlaylistIntent, 0));
                        PendingIntent onFinished = PendingIntent.getService(
                                this, requestCode, autoPlayIntent, 0);
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // carries the same autoplay PendingIntent.
                        if (onFinished != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, onFinished);
                            } else {
                                downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", onFinished);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returns null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            // Plain download with no autoplay, through the bound cache service or a DOWNLOAD
            // intent.
            case 12: { // download
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);

                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri);
                            return true;
                        }
                        downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; without one the item is not handled.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }

            // Groups 14 and 15 both start playback of the chosen track.
            case 14:
            case 15: {
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only when the chosen track is the current one of the playlist the
            // service plays.
            case 16: { // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoSave(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            }

            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoSave(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            }

            // Resets the saved playback position to 0; a current track also has its live position
            // reset in the service.
            case 18: { // reset progress
                if (audioService != null && playlist != null) {
                    boolean updateView = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // The track is the service's current one, so stop it first.
                        audioService.playerType = 3;
                        audioService.setAutoSave(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        }
                        updateView = true;
                    } else if (audioCacheService != null) {
                        // A track that is not current only has its cache progress reset, and only
                        // with a bound cache service.
                        audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        updateView = true;
                    }

                    // true is returned here only if the adapter exists; otherwise control reaches
                    // the final return true.
                    if (updateView) {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the cached file for the track, through the bound cache service or a DELETE
            // intent.
            case 19: { // delete
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item.uri);
                            return true;
                        }
                        serviceIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Builds share text from the item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)", then a space and the uri when shouldShareUri is true.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Empty strings count as missing, so they add neither text nor commas.
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.shouldShareUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                // Without a title the uri alone is used; with neither, the empty string is
                // wrapped.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, whatever was found.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Managed dialogs: 2 shows track info, 3 is the progress shown while fetching it; other ids go
     * to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int whichDialog) {
        Dialog dialog;
        switch (whichDialog) {
            case 2: { // track info
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and discards the dialog, so the
                // next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(whichDialog);
            }
        }
        return dialog;
    }

    // Handle track info dialog to display the selected track
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialog 2 with the stored track info, or starts the fetch for dialog 3.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // If showingTrackInfo is no longer true, the user has already
                // closed the dialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    // A missing title shows the track_has_no_title text instead of an empty field.
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle == null || trackInfoTitle.length() == 0)
                                ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    // Artist, album, year, stream info and description each show their heading,
                    // rule and text only when non-empty; otherwise all three are GONE.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Set the scroll position after preparation is complete.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would have no room to move.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Picks how to get info for the pending item: live streams by stream query, assets
            // from the asset file, anything else by stream tag reading.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live-stream uri equal to lastBadHtml skips the network query and shows
                        // empty info at once.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.ResultCallback listener = new Radio78988StreamInfoCallback(this, item);
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new Radio78988TagInfoListener(this, item);
                        // Asset uris are resolved under the playlist folder. Example: folder
                        // "radio" and uri "a.mp3" open "radio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;
                            try {
                                String url = item.uri;
                                String prefix = playlist != null ? playlist.folder : null;
                                if (prefix != null && !"".equals(prefix)) {
                                    url = prefix + "/" + url;
                                }
                                assetInfoTask.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // a blank-info runnable is posted so the progress dialog does not
                                // stay open.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio78988BlankTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item an error runnable is posted.
                    if (handler != null) {
                        handler.post(new Radio78988TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Result entry for the info tasks. The UI work is posted to the handler, so the dialog changes
     * run on the handler's thread even if this is called from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so it is rebuilt for the
                    // next request.
                    removeDialog(3);
                    String trackInfoText = "";
                    // The identity check with TrackInfo2.empty() selects the no-data case, which
                    // shows only the item title and description.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        String title = trackInfo.getStreamTitle();
                        // A non-empty stream title goes under the item title after two line
                        // breaks.
                        if (title.length() > 0) {
                            title = item.title + nl + nl + title;
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        // The stream text lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoText =
                                getString(trackInfo.streamStatus != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + nl + getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners)
                                        + nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                        + nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                        + nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog(2), since onPrepareDialog
                    // fills the view only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Marks the track current, hands the playlist to the service and asks it to play that index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so a track the adapter does not return is not played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // Pass the playlist to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoSave(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
            startService(playerIntent);

            // Clearing the view makes updateNowPlaying set the new title.
            trackTitleView = null;

            // If the binding was lost, the play intent is reused to bind again and
            // onServiceConnected does the refresh.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * false for a null link and for the last link stored in lastBadHtml; true for any other.
     */
    private boolean isNewHtml(String link) {
        return link != null && !link.equals(lastBadHtml);
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText so it is saved and shown again after a restart.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The label is looked up lazily and remembered.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
       }
    }

    /**
     * One Toast is reused, so a quick run of messages replaces the text instead of queueing
     * several toasts; empty messages are ignored.
     */
    private void showToast(String message) {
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

    /**
     * Named preferences shared by player activities under the AudioActivity name; they hold
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; without one, the playlist's, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode m = null;
        SharedPreferences prefs = getPlayerPreferences();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
        // constant.
        if (modeName != null) {
            m = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (m == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            m = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return m;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, which may be the same
     * object, and stores it so new playlists get it too.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service gets the repeat mode through its setter, while the playlist field is set
     * directly; the mode is then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a phone radio; only then the set-ringtone service gets the item, folder
     * and type.
     */
    private void setRingtone(int trackIndex, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and produces the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, and callers
     * pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * When no TelephonyManager is available the device is assumed to have telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Makes sure external storage can be written before setting the track as
     * ringtone (1), notification sound (2) or alarm sound (3). The request type
     * doubles as the permission request code.
     */
    private void requestRingtonePermission(int requestType, int trackIndex) {
        // The request is stored first, because the permission result and the rationale dialog read
        // it back later.
        pendingRequestType = requestType;
        pendingPosition = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request is made only after the user presses
            // OK; Cancel or dismissing the dialog drops it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Re-attempt the request for permission
                                ActivityCompat.requestPermissions(Radio78988.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingPosition = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
                return;
            }
            // Attempt the request for permission
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestType);
            // The result arrives in onRequestPermissionsResult with requestType as its code.
            return;
        }
        // With the permission already granted the action runs at once and the pending request is
        // cleared.
        switch (requestType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    // Moves the current track and state of the service's playlist over to the new playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the field first, so the equals check compares the
        // service playlist with the new playlist itself.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing an unrelated playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is still the service's
                    // current item; otherwise the current item is searched in the new playlist,
                    // first as an item, then by uri. Example: uri X at index 4 in the old copy and
                    // at index 2 in the new one gives index 2.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found stays unset, keeping the new playlist's own
                    // index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so the list shows playing or paused markers
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new playlist whenever it has one, even when none was held
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The track index is stored as the ID of each menu item; the group selects the action.
        if (playlist != null && playlist.isValidIndex(position)) {
            // The track-info entry appears only for an existing item; group numbers match the
            // cases in onContextItemSelected.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Background pass that reconciles each playlist track's cache entry with the files on disk and
     * the player state; the result says whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; it must be set before execute.
         */
        Radio78988 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateView = false;
            // Needs both a playlist and a bound cache service; without them the pass reports no
            // change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Offline mode off makes every cached flag invalid, so such flags are cleared
                // below.
                boolean offlineModeEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so no track
                    // matches as current.
                    AudioItem currentTrack = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked per track, so cancel(true) in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);

                            // Sync the cache state of each track that has a cache entry.
                            if (activity.audioCacheService.contains(fromUri)) {
                                // A cached entry whose file name is empty or whose file is missing
                                // loses its cached flag; a DOWNLOADED entry becomes cached if its
                                // file exists, else its state returns to NONE.
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    // Clear the flag if the local file is not usable.
                                    if (!offlineModeEnabled || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!offlineModeEnabled || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    }
                                    updateView = true;
                                }

                                // Start queued downloads if automatic downloading is enabled,
                                // otherwise stop items that are not the current track.
                                CacheItem.CacheState oldState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks start
                                // downloading; otherwise PLAYING or STREAMING entries that are not
                                // the active current track are set to STOPPED.
                                if (autoDownloadEnabled && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }

                            // Mirror the player's state on the current track.
                            if (playlistActive && isCurrentTrack) {
                                // The current track's cache entry mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateView = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no download is started
                    // and no play state is set.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!offlineModeEnabled || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!offlineModeEnabled || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    }
                                    updateView = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            // The Boolean is read by onPostExecute on the UI thread.
            return new Boolean(updateView);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when something changed, the task was not cancelled and the
         * RecyclerView still exists.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean update = (Boolean)object;
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Receives broadcast messages from the audio service to update the player
     * controls, the time label and the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
            String intentAction = intent.getAction();

            // If the service isn't playing this activity's playlist, ignore the request.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the extra names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button early, resets seek bar and time and stops
                    // blinking.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Stopped looks up the seek bar if needed, resets time and buttons, and clears
                    // the title unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing restarts the progress loop through updateNowPlaying and makes the
                    // time label steady.
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused starts the blinking time label and shows the play button.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                }

                // The list redraws after every state change so the row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // A missing SEEK_POSITION extra counts as 0 and shows "0:00".
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Do not show the text while stopped
                    title = "";
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(intentAction)) {
                // This local shadows the field; setTrackTitle still writes the field.
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen;
     * onActivityResult continues with request code 50.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingPosition = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The screen is opened for this app's own package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingPosition = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingPosition = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean authorized = true;
        // Before Android M (API 23) the right needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            authorized = Settings.System.canWrite(this);
        }
        return authorized;
    }

    /**
     * Receives broadcast messages from the PlaylistManager when it finishes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist; a service with no playlist also counts as active.
                boolean activePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Each loaded or expanded playlist keeps the current repeat mode and gets the
                // shuffle mode from getPlaylistMode, overriding what was stored with it.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // The manager hands the loaded playlist over through its static getter; a null
                // result changes nothing.
                final Playlist newPlaylist = Radio78988_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Syncs the current track before the adapter sees the new playlist, so the
                    // list opens with the playing row marked.
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    // The loaded playlist is saved again right away.
                    savePlaylist();

                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the controls and restarts blinking if the service is paused on
                    // this playlist.
                    updateNowPlaying();

                    // If the player is paused, keep the time label blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Create the playlist from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same hand-over as PLAYLIST_LOADED but without a save, since the expansion was
                // started with SAVE_AFTER_EXPANDING.
                boolean activePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist newPlaylist = Radio78988_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden whether or not a playlist came back.
                hideRefreshAction();
            } else if ("net.mivorio.dev260045.app408352.Radio78988.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status names no
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only expansion errors change the UI, by hiding refresh progress; saving
                        // and loading errors are ignored.
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                    }
                }
            }
        }
    }

}
