/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, which
 * it reaches either by direct calls or by action intents sent with startService. The playlist is
 * either built at once from string-array resources or, when those resources mark it expandable,
 * obtained from Radio78989_PlaylistManager through LOAD, EXPAND and SAVE intents, with results
 * handed back through a static slot and announced by local broadcasts. The service's state,
 * position, text and error broadcasts drive the title, time, play/pause buttons and a blinking
 * time display while paused. Binding and the three receivers are set up in onStart and released in
 * onStop. The class also runs track-info dialogs, share intents, per-row cache actions and a
 * storage and system-settings permission flow for setting a track as a ringtone, notification or
 * alarm sound.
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

/**
 * List rows report taps and long-press menus by adapter position through the two PlaylistAdapter
 * listener interfaces, while the control bar's buttons reach onClick; both paths end in the same
 * playTrack and service-intent helpers.
 */
@SuppressWarnings({"deprecation", "StatementWithEmptyBody"})
public class Radio78989 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Found lazily by setTitleText and set back to null in onStop and playTrack; updateControls
    // treats null as the sign that the title still has to be refreshed from the service.
    private TextView trackTitleView;
    // Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop, so the
    // position code must handle it being null and then update just the time text.
    private SeekBar seekBar;
    // Found lazily by setTimeText; it also hosts the progress loop's delayed posts and has its
    // visibility toggled by the blink runnable.
    private TextView timeCurrentView;
    // The play and pause buttons occupy one slot; setControlsPlaying shows exactly one of them at
    // a time.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Protected together with layoutManager; the adapter on it is what playTrack reads items from
    // and what most state changes redraw with notifyDataSetChanged.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Set from the inflated options menu only while needRefreshAction is true, otherwise null;
    // startRefreshProgress falls back to the refreshProgress flag when it is null.
    private MenuItem refreshItem;

    // Last text passed to setTitleText; it is saved in the instance state and compared against the
    // no_track string to decide whether a stop should blank the title.
    private String statusText;

    // Current playlist shown by the adapter; it is replaced by the manager's playlist on load or
    // expand, and by the service's own object when onServiceConnected finds it is the same
    // playlist.
    private Playlist playlist;
    // Filled from the AutoPlayTrack intent extra; whichever of refreshList or onServiceConnected
    // first has both a playlist and a service consumes it and resets it.
    private int autoPlayTrack = -1;         // -1 means don't auto play
    // When true and no auto-play track is set, the next reconciliation plays track 0; onCreate
    // sets it false.
    private boolean playFirstPending;

    // Refreshed in onStart from PodcastPreferences.
    private PlayerType playerType = PlayerType.STREAM;

    // Obtained from the binder in onServiceConnected and cleared in onDestroy; nearly every
    // control path checks it for null and silently does nothing without it.
    private AudioService audioService;
    // Set true when a configuration change retains an instance, reset in onPause.
    private boolean retainingInstance;
    // serviceBound turns true when the connection arrives; serviceBinding marks a bindService call
    // already made so onStart does not bind a second time before the callback. onStop resets both
    // so the next onStart binds again.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Set by cacheConnection; when null, the cache actions fall back to starting AudioCacheService
    // with an action intent.
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Each receiver is non-null exactly while registered: onStart creates and registers it only if
    // null, and onStop unregisters it and sets it back to null, keeping register and unregister
    // calls paired.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Local broadcasts stay inside this app's process; it is fetched in onCreate, before onStart
    // registers receivers with it.
    private LocalBroadcastManager broadcastManager;
    private CacheLoader cacheLoader;
    private CacheSyncTask syncTask;

    // Texts for the track info dialog, written by showTrackInfo or restored from the saved state,
    // and read by onPrepareDialog, which hides each section whose text is null or empty.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose info is being fetched; non-null from the context-menu request until showTrackInfo
    // or a failure clears it. It is saved as a parcelable so that after recreation the fetch can
    // start again for the same item.
    AudioItem pendingItem;
    // Running info fetch; it is cancelled with interruption when the progress dialog is cancelled
    // and in onDestroy.
    TrackInfoTask trackInfoTask;
    // Compared with a live stream's uri by isNewHtml; when they are equal the info dialog is shown
    // from empty data instead of starting a fetch.
    volatile String lastHtml;
    // True while the track info dialog is up; it is saved and restored so onPrepareDialog refills
    // the dialog, and the dialog's OK and cancel handlers reset it.
    boolean showingTrackInfo;
    // Vertical scroll of the info dialog, read from its ScrollView on save and reapplied after
    // layout when the description is shown.
    int trackInfoScrollY;
    // Root of the inflated track info layout; onPrepareDialog fills its child views.
    private View trackInfoView;

    // True when the resource arrays describe a playlist that must be expanded by the manager; it
    // controls saving in onStop and reloading in onRestart.
    private boolean playlistExpandable;
    // Remembers that the refresh spinner was requested before the refresh menu item existed, so
    // onCreateOptionsMenu can start it later.
    private boolean refreshProgress;
    // Keeps the refresh action in the options menu; it is set for expandable playlists and
    // restored from saved state.
    private boolean needRefreshAction;
    // When true the share action is shown as an always-visible toolbar icon; when false it is
    // removed from the menu.
    private boolean showShareAction = true;

    // Background applied to the control bar when a toolbar swatch arrives.
    private int toolbarColor;
    // Starting values for the icon and text colour and its tinted form, replaced by
    // applyToolbarTheme.
    private int controlColor = -536870913;
    private int tintedColor = -536870913;

    // String resource id of the app name, set once in onCreate and used for the fallback share
    // text.
    int appIcon = -1;
    // Display rotation captured in onCreate.
    private int rotation = -1;

    // Carry the requested sound type and row across the permission dialogs, the system settings
    // screen and the permission result; -1 in either means nothing is pending.
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    // Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Each value serves both as the runtime permission request code and as the sound type that
    // setSoundWithPermission and onRequestPermissionsResult map to a RingtoneManager type.
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    // Request code for the system write-settings screen, checked in onActivityResult.
    private static final int SYSTEM_SETTINGS_REQUEST = 50;

    // Feature switches for the row context menu and its handlers; with these starting values the
    // ringtone, notification and alarm entries are not added while share is.
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // Current phase of the blinking time text, flipped on each blink tick.
    private boolean blinkOn = false;
    // One Toast is reused by showToast so a new mode message replaces the text of the one already
    // on screen.
    private Toast toast = null;
    // Bound to the looper of the thread that constructs the activity, the main thread, so
    // runnables posted to it may touch views and dialogs.
    private final Handler handler = new Handler();

    private static boolean ready = true;
    // Static, so every instance of this activity shares one checker.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78989_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Delegates to the shared checker with the "material" key.
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Builds "radio_event": "Radio".toLowerCase() gives "radio", then "_event" is appended.
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // The audio_main layout contains the music_controls ViewStub and the recycler that onCreate
    // uses.
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // A colour of -1 means take the text colour from the toolbar_theme attribute; if that
    // attribute is absent (id 0) controlControl keeps its previous value. The resulting colour is
    // applied with SRC_IN to the play, pause and stop icons, so each icon takes the colour within
    // its own shape, and to the title and time text.
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int tref = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (tref != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, tref));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        // tintedColor starts equal to controlColor and is only changed when the toolbar theme
        // exists, in which case the theme tints controlColor.
        tintedColor = controlColor;
        int tref = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (tref != 0) {
            tintedColor = ThemeUtils.getTintColor(ThemeUtils.wrapTheme(this, tref), controlColor);
        }

        // Every control is null-checked because the controls stub may have failed to inflate.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // A primary colour of -1 leaves the control bar background alone, while the text colour is
    // still passed on, so -1 there falls back to the theme lookup.
    @Override
    protected void onToolbarSwatchReady(int primaryColorOnDark, int textColor) {
        if (primaryColorOnDark != -1) {
            toolbarColor = primaryColorOnDark;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    // Order matters here: the controls stub must be inflated before the buttons are looked up, the
    // saved flags must be restored before deciding how to load the playlist, and the layout
    // manager must exist before refreshList scrolls it.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78989_activity_title);

        // Replaces the stub with the radio controls layout; if the stub is missing the buttons
        // below simply stay null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // An inflation that returns nothing leaves the stub hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are null on first creation, so they are looked up and this activity becomes
        // their click listener; onClick then tells them apart by view id.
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

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // The same layout manager is read by savePosition and scrolled by refreshList, which is
        // how the list position survives leaving and returning.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once; later calls reuse the stored id.
        if (appIcon == -1) appIcon = AppInfo.getAppNameResId(this);

        // restored becomes true when the dialog was showing or an info fetch was pending, which
        // forces a fresh playlist load below.
        playFirstPending = false;
        boolean restored = false;

        // These reads mirror the keys written in onSaveInstanceState; a key renamed in one place
        // must be renamed in the other.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restored = showingTrackInfo;
            // lastHtml may come back as null, in which case isNewHtml treats any non-null uri as
            // new.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) restored = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status is shown again at once, since the title view has just been
            // inflated with its default text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // refreshProgress lets the spinner restart once the new options menu exists.
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only the AutoPlayTrack extra is kept; -1 when absent means no auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            // A track index of 0 or more requests playback of that row once both playlist and
            // service are available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the manager is already loading or expanding, this instance waits for its broadcast
        // instead of starting a second request.
        if (!Radio78989_PlaylistManager.isLoadingOrExpanding(this)) {
            // The decision is made from the track types and files arrays together.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78989_track_types, R.array.Radio78989_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; a maximum age of 0 is passed
                // instead when dialog state was restored.
                long maxAge = (showingTrackInfo || restored) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Load the playlist now
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // Non-expandable case: the playlist is built here from the files, titles,
                // descriptions and types arrays and shown immediately without the manager; the
                // name matches the one expandPlaylist uses.
                pe.name = "Radio78989/radio_playlist_408352_260045_78989";
                pe = pe.addTracks(this, R.array.Radio78989_track_files, R.array.Radio78989_track_titles,
                             R.array.Radio78989_track_descriptions, R.array.Radio78989_track_types);
                // Shuffle comes from getShuffleMode, which with no playlist or service yet falls
                // back to SEQUENTIAL, and repeat starts OFF.
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClassName = getClass().getName();
                // refreshList also handles auto-play, though with no service yet it returns before
                // that part.
                playlist = pe.build();
                refreshList();
            }
        } else {
            // On a fresh start the expand flags are computed here; after recreation they came from
            // the bundle and are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78989_track_types, R.array.Radio78989_track_files);
                needRefreshAction = playlistExpandable;
            }
            // startRefreshProgress only sets the pending flag at this point, since the options
            // menu has not been created yet.
            if (Radio78989_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume buttons set media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into the contentAdLayout container; onDelayedAdLoad repeats this
        // call.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        // Save the current rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, in which case rotation stays -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the control colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    // The info fetch is cancelled with interruption allowed, and the pending item and service
    // reference are dropped before the superclass teardown.
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Marks that this instance is being kept for a configuration change; onPause clears the mark.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // The player type is re-read on every start, then binding and receivers are set up; binding
    // completes asynchronously, so audioService may still be null when updateControls runs at the
    // end.
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService
        if (!serviceBound) {
            // serviceBinding stops a second bind while the first connection callback is still
            // outstanding.
            if (!serviceBinding) {
                serviceBinding = true;
                // The START action and player type 3 travel with the binding intent;
                // BIND_AUTO_CREATE creates the service if it is not running.
                Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Register our receivers
        if (audioServiceReceiver == null) {
            // One receiver covers state, now-playing text, position, track and error broadcasts
            // from the audio service.
            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        // Receives the outcome of SetRingtoneService requests.
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        // Receives loaded, not-loaded, saved, expanded and error broadcasts from the playlist
        // manager.
        if (playlistReceiver == null) {

            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78989.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("net.mivorio.dev260045.app408352.Radio78989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("net.mivorio.dev260045.app408352.Radio78989.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("net.mivorio.dev260045.app408352.Radio78989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("net.mivorio.dev260045.app408352.Radio78989.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // If the service is not connected yet this does nothing; onServiceConnected calls it again
        // once audioService is set.
        updateControls();
    }

    // Teardown mirrors onStart: the playlist is saved, binding and receivers are released, and the
    // blinking, progress loop and spinner are stopped.
    @Override
    protected void onStop() {
        super.onStop();
        // Save changes to playlist before we go

        if (playlistExpandable && !Radio78989_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding, so two writes of
            // the playlist file are not started at once.
            savePlaylist();
        }

        // Cancels the cache sync with interruption so its loop, which checks isCancelled, stops
        // early.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            // unbindService is called only when bound, and both flags are reset so the next
            // onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // After unregistering, the reference is cleared so onStart creates and registers a fresh
        // receiver.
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

        // Stopping the blink restores the time view's visibility; the progress loop is removed
        // from the time view so it no longer reposts itself while stopped.
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Clearing the cached views makes the next setTitleText, and the updateControls check on
        // trackTitleView, look them up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears the pending flag.
        stopRefreshProgress();
    }

    // Saving the scroll position and current track here means it is stored each time the activity
    // leaves the foreground.
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Only expandable playlists react: an EXPANDED status starts a new expansion and a SAVED
    // status reloads the file with a one-day maximum age (86400000 ms).
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio78989_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // Keys written here are read back in onCreate.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save info from the track info dialog
        if (pendingItem != null) {
            // The pending item is stored only when a fetch is in flight, so its absence on restore
            // means nothing to resume.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // lastHtml is written even when null.
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // stored value is the one from the last save.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let onCreate and onCreateOptionsMenu rebuild the refresh action and its
        // spinner after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Builds the options menu and also picks up any spinner request made before the menu existed.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action becomes an always-visible toolbar icon when showShareAction is true.
        if (showShareAction) {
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
        
        // The refresh item is kept only for playlists that need it; its reference is stored so
        // startRefreshProgress and stopRefreshProgress can expand or collapse it later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands off to the base class's own menu handling with the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // handled starts true; cases set it false when they cannot act, and unhandled items then go to
    // the superclass.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Repeat mode items change nothing without a playlist and are passed to the superclass
        // instead.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Shows the no_current_track message for the go-to-current-track item.
            case R.id.goto_current_track: {
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, R.string.no_current_track, duration);
                toast.show();
                break;
            }

            // Stopping goes through a service intent with the stop action rather than a direct
            // call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // The scroll position is saved before the expansion replaces the list, and
            // expandPlaylist starts the spinner.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The share text is chosen in order: the service's now-playing text plus the current
            // item's shareable uri, then the playlist's current item, then a fallback naming the
            // app.
            case R.id.share: {
                String message = "";
                // For example, with now-playing text T and a shareable current item, the message
                // is the listening_to string filled with T, a space, then the item's uri.
                if (audioService != null && audioService.hasTrack()) {
                    String msg = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (msg != null && msg.length() > 0 && !msg.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, msg);
                    }
                    // Add the current URL onto the end
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The uri is added only when the item reports it can be shared; a space
                    // separates it from any text already built.
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but the playlist has a current index
                    // other than -1.
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the app name so the shared text is never empty here.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appIcon));
                }

                // A plain-text ACTION_SEND intent carrying the message in EXTRA_TEXT.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }

            default:
                handled = false;
        }

        // Items not handled here get a chance in the superclass; its result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    // Controls are told apart by view id; clicks on any other view fall through and do nothing.
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Hands this playlist to the service first, so the play intent's track index refers to
            // this list; with no playlist the index sent is 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", track);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                // Pause and stop are sent as action intents to the running service class.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist it changes track itself; otherwise
                // only the local playlist's current index moves and the rows are redrawn to show
                // it.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // With no active playback, previous and next only move the local cursor and
                    // start nothing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();
                // Toggles between the two shuffle modes and shows which one is now on.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Step through repeat modes
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeOff();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                switch (repeatMode) {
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
    }

    // Row taps start playback of the tapped position.
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Each entry uses the row position as its item id and the action as its group id;
    // onContextItemSelected decodes both. Nothing is added for an invalid position.
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 opens the track info flow; it is offered only when the item exists.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                String title = getString(R.string.audio_context_menu_title);
                contextMenu.setHeaderTitle(title);
            }

            // The ringtone entry also requires a phone radio, checked by isPhoneAvailable.
            if (ringtoneEnabled && isPhoneAvailable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Decodes the row from the item id and the action from the group id; items without a row id,
    // or with an unknown group, go to the superclass.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 as item id marks an entry without a row.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem;
        boolean dataSetChanged;

        // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 download or cancel, 14
        // to 17 control playback, 18 resets cache progress and 19 deletes the cached file.
        switch (item.getGroupId()) {
            // When the app cannot write system settings, the user is first sent to the settings
            // screen; the pending fields carry the request across that trip.
            case 1:
                if (ringtoneEnabled) {
                    // Settings access is granted, so the flow continues with the storage
                    // permission check.
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                    }
                }
                break;

            // Shares one row's text built by buildNowPlayingText, with the app-name fallback when
            // the text comes out empty.
            case 4:
                if (shareEnabled) {
                    if (this.playlist != null) {
                        selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareMessage = buildNowPlayingText(selectedItem);
                            // An empty share text is replaced by the app-name message.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appIcon));
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog is
            // what starts the fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.trackType.isLiveStream();
                        // Get info on the item
                        pendingItem = item2;
                        // Because pendingItem is set first, onPrepareDialog finds the item when
                        // the dialog is prepared.
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }

                break;

            // Downloads the row and asks for playback when it finishes, but never for live streams
            // or items that cannot be cached.
            case 11:
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(position);
                    // No caching for streaming item
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                        // Distinct request codes keep each PendingIntent separate, because
                        // PendingIntent matching ignores extras and would otherwise reuse an
                        // earlier one.
                        int notificationId = IdGenerator.next();

                        PendingIntent alertIntent;
                        Playlist rPlaylist = this.playlist;
                        String title = selectedItem.title;

                        {
                            // Intent that starts playback once the download is ready
                            Intent newIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);

                            // The play intent carries the row index, player type 3 and the
                            // playlist id so the service can start the right track later.
                            newIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                            newIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                            if (rPlaylist != null) {
                                newIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", rPlaylist.id);
                            }

                            // Add the id for the playlist manager
                            newIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio78989_PlaylistManager.getActionPrefix());
                            // The title extra is added only when non-empty.
                            if (title != null && !title.isEmpty()) {
                                newIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                            }
                            // Add the intent used to load the playlist
                            Intent loadIntent =  Radio78989_PlaylistManager.createLoadIntent(this,
                                                            "Radio78989_playlist.json");
                            // A PendingIntent that reloads the saved playlist file, so the service
                            // can rebuild the playlist if it is no longer held when the download
                            // finishes.
                            PendingIntent pending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                            newIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", pending);

                            // The notification id doubles as the request code of the play
                            // PendingIntent.
                            alertIntent = PendingIntent.getService(this, notificationId, newIntent, 0);
                        }

                        // A bound cache service is called directly; otherwise AudioCacheService is
                        // started with a DOWNLOAD intent carrying the same uri and play-on-finish
                        // intent.
                        if (alertIntent != null) {
                            // The direct call passes the uri, two flags and the PendingIntent that
                            // starts playback.
                            if (this.cacheService != null) {
                                this.cacheService.download(selectedItem.uri, false, true, alertIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", alertIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Downloads without playback; the same cacheable and not-live checks apply.
            case 12:
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Both groups simply play the row, like a row tap.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is the current item of the playlist the
            // service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // isSamePlaylist compares this playlist with the service's, which may be a
                    // different object.
                    boolean playlistIsActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // True only when the playlists match and the row is the current index.
                    boolean isActiveItem = playlistIsActive && this.playlist.isCurrentIndex(position) ? true : false;
                    if (isActiveItem) {
                        audioService.playerType = 3;
                        audioService.setContinuous(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean playlistIsActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean isActiveItem = playlistIsActive && this.playlist.isCurrentIndex(position) ? true : false;
                    if (isActiveItem) {
                        audioService.playerType = 3;
                        audioService.setContinuous(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Resets cache progress for the row to 0; for the active item the service position is
            // also reset first.
            case 18:
                dataSetChanged = false;
                if (this.audioService != null && this.playlist != null) {
                    boolean playlistIsActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean isActiveItem = playlistIsActive && this.playlist.isCurrentIndex(position) ? true : false;
                    if (isActiveItem) {
                        // Stop playback and delete the file from the cache
                        audioService.playerType = 3;
                        audioService.setContinuous(false);
                        // The position reset happens before the progress change and the redraw
                        // that follow.
                        audioService.resetPosition();

                        if (this.cacheService != null) {
                            cacheService.setProgress(this.playlist.getItemUri(position), 0);
                        }
                        dataSetChanged = true;
                    } else if (this.cacheService != null) {
                        cacheService.setProgress(this.playlist.getItemUri(position), 0);
                        dataSetChanged = true;
                    }
                    if (dataSetChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy directly when the cache service is bound, else through a
            // DELETE intent.
            case 19:
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        // Delete the file from the cache
                        if (this.cacheService != null) {
                            cacheService.deleteDownload(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Groups not listed here go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on
    // every showDialog, including the automatic reshow after recreation.
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or cancel clears the flag, so it is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            // An indeterminate spinner shown while track info is fetched.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and drops the pending item; removeDialog
                        // discards the dialog so the next request creates it again and the fetch
                        // restarts.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;

        }
        return super.onCreateDialog(id);
    }

    // For the info dialog this fills the views from the trackInfo fields; for the progress dialog
    // it starts the fetch matching the item's kind.
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is handled alike: heading, divider and text are shown together when the
        // value is non-empty, and all three are hidden otherwise.
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Skipped when the flag is false, leaving the views as they were.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or null title shows the track_has_no_title text instead.
                            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title);
                            titleText.setText(title);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // For example, an empty artist hides the artist heading, line and text
                        // together.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        // The description section also restores the saved scroll offset.
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the scroll position after the text has been laid out
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling before that would have no content height to move into.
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
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams use StreamInfoTask2 unless their uri equals lastHtml, assets use
            // AssetInfoTask with an opened file descriptor, and other items use StreamInfoTask on
            // the uri.
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream whose uri matches lastHtml goes straight to showTrackInfo with
                    // empty info, without a fetch.
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.ResultCallback trackInfoCallback = new Radio78989StreamInfoCallback(this, item);

                            // The running task is stored so onDestroy and the cancel handler can
                            // stop it.
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(trackInfoCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // Empty info makes showTrackInfo use the item title alone and an empty
                            // status section.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Non-live items report through a tag-info listener bound to this activity
                        // and item.
                        pendingItem = item;
                        TrackInfoListener trackInfoCallback = new Radio78989TagInfoListener(this, item);

                        // Assets are opened from this app's assets folder.
                        if (item.isAsset()) {
                            // Local asset file
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                // The playlist folder is prefixed when set, for example folder
                                // "radio" and uri "a.mp3" open "radio/a.mp3".
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                // openFd may throw IOException, which leads to the blank-info path
                                // below.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    // Posting defers the work until after this prepare call
                                    // returns.
                                    handler.post(new Radio78989BlankTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Remote streaming file
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the error runnable is posted instead of starting a
                    // fetch.
                    if (handler != null) {
                        handler.post(new Radio78989TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    // Returns false for a null uri or one equal to lastHtml, true for anything else.
    private boolean isNewHtml(final String currentUrl) {
        return currentUrl != null && !currentUrl.equals(lastHtml);
    }

    // Clears the fetch state at once, then posts the dialog swap to the main-thread handler;
    // callers do not need to be on the main thread.
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates a fresh one.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // The platform line separator splits the title and the status lines.
                    String nl = System.getProperty("line.separator");
                    // Compared by reference with TrackInfo2.empty(); any other non-null result
                    // fills the status section.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // For example, item title "Station" and song title "Song" give "Station",
                        // a blank line, then "Song"; an empty song title leaves just "Station".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + nl + nl + trackInfo.getSongTitle() : item.title;
                        // Five lines: online or offline by streamStatus, current and unique
                        // listeners, peak, maximum and bitrate.
                        String status = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        status += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl;
                        status += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl;
                        status += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl;
                        status += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so earlier values do not appear; their
                    // sections are then hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself, not from the fetched info.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Setting the flag before showDialog makes onPrepareDialog fill the views.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Back from the system write-settings screen: if access is now granted and a request is
    // pending, the sound flow continues; otherwise the pending request is dropped.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case SYSTEM_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    // Both pending values must be set; -1 in either means nothing to resume.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    // Denied access clears the request so a later result cannot act on it.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // A granted result applies the sound for the saved row; the pending fields are cleared
    // afterwards in every case, including codes passed to the superclass.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                // A denied or empty result leaves the sound unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clearing here ends the request whether or not it was granted.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // Stores the request first so the asynchronous permission paths can finish it. With storage
    // permission already granted it applies the sound at once and clears the request; otherwise it
    // asks, through a rationale dialog when the platform says one should be shown.
    private void setSoundWithPermission(int requestType, int index) {
        pendingRequestCode = requestType;
        pendingItemIndex = index;
        // WRITE_EXTERNAL_STORAGE must be granted before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing not to be asked
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String storageMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(storageMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is used as the request code, so
                                // onRequestPermissionsResult knows which sound type was asked for.
                                ActivityCompat.requestPermissions(Radio78989.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative or any other button drops the pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Uses the request type as the request code, like the rationale path.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Maps each request code to its RingtoneManager type.
            switch (requestType) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished, so the pending fields are reset.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    // Explains why settings access is needed, then opens the platform write-settings screen for
    // this package; onActivityResult continues from there.
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestCode = requestType;
        pendingItemIndex = index;
        String requestMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(requestMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS shows the per-app switch for changing
                        // system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri selects this app's entry on that screen.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                        startActivityForResult(intent, SYSTEM_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // One listener serves both buttons and tells them apart by the which argument; the cancel
    // listener covers back presses and outside taps.
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // Null or empty text shows nothing; otherwise the single stored toast gets the new text and is
    // shown again.
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created lazily with empty text, then reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Asks the manager to read the saved playlist file; the answer comes back as PLAYLIST_LOADED
    // or PLAYLIST_NOT_LOADED.
    private void loadPlaylist(long expiryMsecs) {
        // Start the playlist manager to get the playlist
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78989.PlaylistManager.action.LOAD", null, this, Radio78989_PlaylistManager.class);
        // The same file name is used for load, expand and save.
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78989_playlist.json");
        // The maximum age in milliseconds is handed to the manager, for example 86400000 for one
        // day.
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMsecs);
        startService(intent);
    }

    // Stores a template playlist in the manager's static slot before starting it, then passes the
    // resource array ids it should expand from; PLAYLIST_EXPANDED reports the result.
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78989.PlaylistManager.action.EXPAND", null,
                                           getApplicationContext(), Radio78989_PlaylistManager.class);
        // Hand the playlist settings to the playlist manager
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        // Same name, modes and owner as the directly built playlist in onCreate.
        pe.name = "Radio78989/radio_playlist_408352_260045_78989";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        // The template must be in place before startService, since the manager reads it from
        // there.
        Radio78989_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78989_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78989_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78989_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78989_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78989_playlist.json");
        // Asks the manager to save the expanded playlist to the file itself.
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner, or marks it pending if the menu is not ready.
        startRefreshProgress();
    }

    // Creates the adapter on first use and afterwards only swaps its playlist, then restores the
    // saved scroll row and runs any pending auto-play.
    private void refreshList() {
        if (recyclerView == null) return;

        // The adapter receives this activity as its click and context-menu listener.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter myAdapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio78989);
            recyclerView.setAdapter(myAdapter);
        } else {
            // Later calls keep the adapter and replace its playlist.
            PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (myAdapter != null) {
                myAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences opens the file private to this activity, the same one savePosition
        // writes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position has been saved.
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        // Auto-play needs both a playlist and a connected service; without the service
        // onServiceConnected handles it later.
        if (playlist != null && audioService != null) {
            // A requested track takes priority over playing the first one.
            if (autoPlayTrack >= 0) {
                // Start playback at the requested track
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays when the service is stopped or paused on another playlist; a service that
                // is playing, or paused on this playlist, is left alone. The request is cleared
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Reset the auto play setting
                autoPlayTrack = -1;
            } else {
                // Returning here leaves playFirstPending unchanged.
                if (!playFirstPending) {
                    return;
                }
                // Start playback at the beginning
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as above, but starting from track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(0);
                }
            }
            // Don't autoplay next time unless specified again
            playFirstPending = false;
        }
    }

    // Each AudioActivity has its own preferences
    private SharedPreferences getPrefs() {
        // This named file is shared with any activity opening the same name, unlike the
        // per-activity file from getPreferences.
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    // Sets the mode on the local playlist and on the service's playlist, stores its name under
    // PLAYLIST_MODE, and shows a message when one is given.
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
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

        // commit writes synchronously before returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Reads the mode from the playlist first, then from the service, and falls back to SEQUENTIAL
    // when neither exists.
    private Playlist.ShuffleMode getShuffleMode() {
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

    // Sets the mode on the service and the local playlist, stores its name under REPEAT_MODE, and
    // shows the optional message.
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Returns OFF, used when no playlist is present to read from.
    private Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    // Stores the text in statusText even when no title view is found, so it is saved and can be
    // shown again later.
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Finds the time view once and reuses it; nothing is shown if the layout lacks it.
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // True only when the service is connected and its playlist is the same as this one; receivers
    // and controls ignore playback from other playlists through this check.
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // The pause button shows only when playing is true and this playlist is active; otherwise play
    // shows. For example, playing=true while the service plays another playlist still shows play.
    private void setControlsPlaying(boolean playing) {
        // canPlay combines the reported playing state with this playlist being active.
        boolean canPlay = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns the listening_to string filled with a description of the item: title plus
    // parenthesized details and shareable uri, or the uri when the title is empty, or an empty
    // string for a null item.
    private String buildNowPlayingText(AudioItem item) {
        String noTrack = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The third detail is read from item.year.
                String shoutcast = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                // For example, title "T", album "A", artist "B" and an empty year give "T (A, B)";
                // only year "Y" gives "T (Y)".
                if (hasAlbum || hasArtist || hasShoutcast) {
                    String prefix = " (";
                    itemTitle += prefix;
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            prefix = ", ";
                            itemTitle += prefix + artist;
                        }
                        if (hasShoutcast) {
                            prefix = ", ";
                            itemTitle += prefix + shoutcast;
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;
                        if (hasShoutcast) {
                            prefix = ", ";
                            itemTitle += prefix + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        itemTitle += shoutcast;
                    }
                    // The closing parenthesis is added only when an opening one was.
                    prefix = ")";
                    itemTitle += prefix;
                }
                // The uri follows after a space when the item has a shareable one.
                if (item.hasShareableUri()) {
                    String separator = itemTitle.length() > 0 ? " " : "";
                    itemTitle += separator + item.uri;
                }
                // The built title becomes the text filled into listening_to below.
                noTrack = itemTitle;
            } else {
                // Without a title the uri is used alone, or nothing when it is empty.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    noTrack = item.uri;
                }
            }
        }
        // Even an empty description still yields the listening_to text with an empty argument.
        noTrack = getString(R.string.listening_to, noTrack);
        return noTrack;
    }

    // Expands the refresh item's action view; when the item does not exist yet it sets
    // refreshProgress so onCreateOptionsMenu starts it.
    private void startRefreshProgress() {
        // started stays false when no menu item exists, which turns on refreshProgress below.
        boolean started = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            started = true;
        }
        // Start it later when onCreateOptionsMenu is called
        refreshProgress = !started;
    }

    // Collapses the action view if present and always clears the pending flag.
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }

    // Refreshes title, time and buttons only while the service plays this playlist, and restarts
    // the one-second progress loop while playing.
    private void updateControls() {
        // Nothing is updated when another playlist is active, leaving the controls as they were.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when the cached view was cleared, as
                // after onStop or playTrack.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // -1 from the service means no position, shown as "0:00".
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                // The progress loop starts only while playing; it reposts itself and ends when
                // playback stops.
                if (audioService.isPlaying()) {
                    // start a loop to update the progress bar
                    if (timeCurrentView != null) {
                        // Removing before posting keeps a single loop, even when updateControls
                        // runs several times.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Buttons reflect the service's playing state, gated again by isPlaybackActive inside
            // setControlsPlaying.
            setControlsPlaying(audioService.isPlaying());
        }
    }

    // Sets the local current index, checks that the adapter has an item at that row, hands the
    // playlist to the service and sends a play intent with the index.
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set even when the item lookup below fails.
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter must be set before this runs, since the item is read from it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        // Missing items or no service mean nothing is played.
        if (item != null) {
            // Continuous mode is turned off and the player type set to 3 before playback starts.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setContinuous(false);

                // The play intent names the service class directly and carries the track index.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Clearing the title view makes updateControls reload the title from the service.
                trackTitleView = null;

                // If not yet bound, binding with the same intent triggers onServiceConnected,
                // which updates the controls; when bound they are updated at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    // Stores the first fully visible row, the playlist's player state and its current index in
    // this activity's private preferences.
    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION happens when no row is fully visible; it is stored as 0 instead.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            // Get the preferences we use to remember the view
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // Preferences or editor can be null here only in unusual cases; then nothing is
            // stored.
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    // Player state and current track are saved only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes further.
                    editor.commit();
                }
            }
        }
    }

    // Places the playlist in the manager's static slot and starts a SAVE to the shared file name.
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78989.PlaylistManager.action.SAVE", null, this, Radio78989_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78989_playlist.json");
        // The slot must be set before startService, as with expandPlaylist.
        Radio78989_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the current track if it is the same playlist
    private void setPlaylistInfo(Playlist newPlaylist) {
        // Hands a new playlist to the service; if the service holds a different playlist object it
        // keeps the current track by locating it in the new list, and gives up when the two are
        // not the same playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // A service playlist equal to the local one skips the index search and just has
                // its state copied.
                if (!currentPlaylist.equals(playlist)) {
                    // Different playlists are left alone, so playback of another list is not
                    // replaced.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service playlist's current index and checks it still names
                    // the item being played.
                    int index = currentPlaylist.getCurrentIndex();
                    // For example, index 2 in the service's list but a different current item in
                    // the service triggers a search.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Searches first by item, then by uri; -1 remains when neither
                            // matches.
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The service gets the new playlist in every case reached here, even when it
            // previously held none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Starts the blink timer that drives the time text on and off while paused.
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // After stopping, the time text is forced visible so a blink does not leave it hidden.
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Before API 23 there is no per-app write-settings grant, so access counts as granted.
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite reports whether the user has allowed this app to change system
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // Returns false only when the telephony manager reports PHONE_TYPE_NONE, meaning no phone
    // radio; a missing manager counts as available.
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Checks external storage, the playlist, the row, live-stream status and, for ringtones, a
    // phone radio, then starts SetRingtoneService with the item, folder and type.
    private void setAsSound(int trackIndex, int type) {
        // External storage must be mounted; otherwise a message naming the sound type is shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // Invalid indices give a null item, reported as could-not-get-item.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams cannot become sounds; the message names the requested type.
                    if (item.trackType.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones need a phone radio; notifications and alarms do not.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder it lives in and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // Maps a RingtoneManager type to its display name; any other value throws
    // IllegalArgumentException.
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ soundType);
        }
        return getString(resId);
    }

    // On connection it takes the service from the binder, refreshes controls, starts blinking if
    // paused, reconciles which playlist object both sides use, and then handles any pending
    // auto-play.
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder is cast to ServiceBinder, so the service must bind with that type.
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The reference is read through the binder's service field with get(), which may give
            // null; later steps check for that.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // Now that audioService is set, the controls can show this playlist's playback if it
            // is active.
            updateControls();

            // A paused active playlist resumes blinking, as it would after a Paused broadcast.
            if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // Check if playlist has changed
                Playlist pls = audioService.getPlaylist();
                // A service holding a non-empty playlist is compared with the local one; an empty
                // or missing one receives the local playlist instead.
                if (pls != null && pls.size() != 0) {
                    // When both name the same playlist, the local side adopts the service's object
                    // so later changes are seen by both.
                    if (playlist.isSamePlaylist(pls)) {
                        // Playing the same playlist, but new Playlist object
                        playlist = pls;
                        // Player type 3 and non-continuous mode are set on every hand-over to the
                        // service.
                        audioService.playerType = 3;
                        audioService.setContinuous(false);
                        // Force the adapter to send change events
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // Resetting the adapter's playlist makes it redraw from the adopted
                        // object.
                        if (adapter != null) {
                            adapter.setPlaylist(pls);
                        }
                    }
                } else {
                    // Give the service the current playlist
                    audioService.setPlaylist(playlist);
                    // The service had no usable playlist, so it now holds this one.
                    audioService.playerType = 3;
                    audioService.setContinuous(false);
                }

                // A requested track wins over play-first, and both requests are cleared
                // afterwards.
                if (autoPlayTrack >= 0) {
                    // Same rule as refreshList: play when stopped, or when paused on another
                    // playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // Returning here skips the play-first path below.
                    autoPlayTrack = -1;
                    playFirstPending = false;
                    return;
                }
                // Plays the first track with no stopped or paused check.
                if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        // Marks the service as unbound; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // With the flag cleared, the next onStart or playTrack binds again.
            serviceBound = false;
        }
    };

    // Records the cache service and has it set its current file, then load this activity's cache
    // file.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {

            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            // The current file is set before loading, so the load acts on the service with that
            // file already selected.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadFile("Radio78989_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and the cache loader.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Runs on a background thread over the playlist, bringing cache records in line with files on
    // disk and with the service's playback, and returns whether anything changed so onPostExecute
    // can redraw the rows.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute(), since doInBackground reads it without a null check.
         */
        Radio78989 activity;

        /**
         * The playlist and cache service must both exist, or nothing is checked and false is
         * returned.
         */
        @Override
        protected Object doInBackground(Object[] unused) {
            boolean updated = false;
            // Two passes exist: one when the audio service is connected, which also fixes playing
            // states, and a simpler one without it.
            if (activity.playlist != null && activity.cacheService != null) {

                // When caching is off, file checks are skipped and files count as missing, so
                // cached flags get cleared.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean allowCache = CacheSettings.isAutoDownloadEnabled();
                // The connected pass can compare each row with the item the service is playing.
                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is active, so no row
                    // counts as current.
                    AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled each row so a cancel in onStop stops it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // currentTrack marks the row the service is playing, used for the
                            // state fixes below.
                            boolean currentTrack = item.isSameAs(currentItem);
                            // Only rows with a downloaded record are checked against the disk.
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                // A record flagged cached with no file on disk gets its flag
                                // cleared.
                                if (ci.cached) {
                                    // Delete failed
                                    boolean fileExists = false;
                                    // The path comes from the cache service and the record's file
                                    // name; an empty name counts as missing.
                                    if (keepCached && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        fileExists = new File(activity.cacheService.getCachePath(ci.fileName)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }

                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Track is downloaded
                                    boolean fileExists = false;
                                    if (keepCached && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        fileExists = new File(activity.cacheService.getCachePath(ci.fileName)).exists();
                                    }

                                    // A DOWNLOADED record whose file exists is flagged cached; one
                                    // without a file is reset to NONE.
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        // Clear the status if the file isn't there
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // Queued and playing states are then checked for the same record.
                                CacheItem.CacheState state = ci.state;
                                // With auto-download allowed, queued cacheable non-live items are
                                // downloaded again.
                                if (allowCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        // Restart download for queued item
                                        activity.cacheService.downloadFile(item.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                            (!playlistIsActive || !currentTrack)) {
                                    // This item doesn't match our current playback
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track becomes STOPPED.
                                    updated = true;
                                }
                            }

                            // The current track's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playlistIsActive && currentTrack) {
                                // Make sure the state for the current item is correct
                                if (activity.audioService.isPlaying()) {
                                    // isStreaming selects STREAMING over PLAYING for the current
                                    // track.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;

                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without the audio service only the cached flags and DOWNLOADED records are
                    // fixed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                // Cached records whose file still exists are skipped with continue
                                // and not counted as changes.
                                if (ci.cached) {
                                    // Delete failed
                                    boolean fileExists = false;
                                    if (keepCached && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        fileExists = new File(activity.cacheService.getCachePath(ci.fileName)).exists();
                                    }
                                    // A missing file clears the cached flag, which counts as a
                                    // change below.
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                    } else {
                                        // Skips to the next row without marking a change.
                                        continue;
                                    }

                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Track is downloaded
                                    boolean fileExists = false;
                                    if (keepCached && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        fileExists = new File(activity.cacheService.getCachePath(ci.fileName)).exists();
                                    }

                                    // Here the flag or status is changed whichever way the file
                                    // check goes, so a change is recorded.
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        // Clear the status if the file isn't there
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                } else {
                                    // Other states are not changed in this pass.
                                    continue;
                                }
                                // Reached only after a flag or status was written.
                                updated = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }
            // The result is boxed so onPostExecute can cast it back.
            return new Boolean(updated);
        }

        /**
         * Runs on the main thread and redraws the rows when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean success = (Boolean) result;
            // Unboxing takes place in the condition; a cancelled task skips the redraw.
            if (!isCancelled() && success) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handles the manager's replies: loaded and expanded playlists replace the local one, a
    // not-loaded reply starts an expansion, and an expanding error stops the spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A PLAYLIST_NOT_LOADED reply means no usable saved file, so expandPlaylist builds the
            // playlist from resources.
            String action = intent.getAction();
            // The new playlist replaces the local one and is handed to the service, keeping the
            // user's repeat and shuffle modes.
            if ("net.mivorio.dev260045.app408352.Radio78989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Check pre-existing playback state
                boolean switchPlaylist = false;
                // Decided before the replacement: the service switches when it has no playlist or
                // holds the same one as the old local playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    switchPlaylist = true;
                }

                // Modes are read from the old playlist so the loaded one keeps the user's choices.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's static slot holds the loaded playlist; null means nothing to
                // install.
                Playlist pls = Radio78989_PlaylistManager.getCurrentPlaylist();
                if (pls != null) {
                    // From here on every step sees the new playlist.
                    playlist = pls;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets setPlaylistInfo keep the service's current track before the list is
                    // redrawn.
                    setPlaylistInfo(playlist);
                    refreshList();

                    // Saving writes back the playlist with the modes just applied.
                    savePlaylist();

                    // Installs the playlist in the service when it had none or held the same
                    // playlist.
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateControls();

                    // A paused active playlist resumes blinking, as after a reconnect.
                    if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("net.mivorio.dev260045.app408352.Radio78989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We need to expand the playlist
                expandPlaylist();

            } else if ("net.mivorio.dev260045.app408352.Radio78989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Check pre-existing playback state
                boolean switchPlaylist = false;
                // Same switch test as the loaded case, made before replacing the playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    switchPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Expanded playlists are installed the same way, but no save is sent here because
                // the expand request asked the manager to save after expanding.
                Playlist pls = Radio78989_PlaylistManager.getCurrentPlaylist();
                if (pls != null) {
                    playlist = pls;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistInfo(playlist);
                    refreshList();

                    // Installs the playlist in the service when it had none or held the same
                    // playlist.
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a playlist was found.
                stopRefreshProgress();

            } else if ("net.mivorio.dev260045.app408352.Radio78989.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus name.
                String value = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    // Only an expansion error needs handling, since only expansion started the
                    // spinner.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Stops the spinner that expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Updates the title, time, buttons, seek bar and blinking from the service's broadcasts while
    // it plays this playlist.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about other playlists are ignored before any other check.
            if (!isPlaybackActive()) return;
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is converted to a PlaybackState below.
                String value = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // The pause button shows even before audio starts.
                        setControlsPlaying(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Time starts at "0:00" for the new track.
                        setTimeText("0:00");
                        break;

                    // Playing refreshes controls, which restarts the progress loop, and turns
                    // blinking off.
                    case Playing:
                        // updateControls also sets the buttons, but the explicit call below forces
                        // playing.
                        updateControls();
                        setControlsPlaying(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts blinking the time.
                    case Paused:
                        setControlsPlaying(false);
                        startBlinking();
                        break;

                    // Stopped resets the seek bar and time, shows play and stops blinking.
                    case Stopped:
                        if (seekBar == null) {
                            // The seek bar is looked up here if it was cleared.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setControlsPlaying(false);
                        stopBlinking();

                        // The title is blanked unless it already shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }
                // Rows are redrawn for every state change so their playback indicators match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                // Show position in track and update progress bar
                if (seekBar != null) {
                    // The same value sets the seek bar and is formatted as time.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    // Without a seek bar only the time text is updated.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The text comes from the NOW_PLAYING_TEXT extra.
                String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                String title = "";
                // Empty or missing text shows the no_track placeholder.
                if (text == null || text.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    title = text;
                    // While stopped, new text blanks the title unless it already shows no_track.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // We're stopped now
                        title = "";
                    }
                }
                // The chosen title is also stored in statusText.
                setTitleText(title);
            } else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                // Show error message
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                // The error message replaces the title; a missing one leaves it unchanged.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Shows the current position once a second while playing and reposts itself; it stops
    // reposting once the service is no longer playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Without a service the loop ends at once.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means no position, shown as "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // Reposting on the seek bar keeps the loop going while the seek bar exists.
                    if (audioService.isPlaying()) {
                        // loop to update the progress bar
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // Without a seek bar the loop runs on the time view instead.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    // The time view is what onStop and updateControls remove the loop from.
                    if (audioService.isPlaying()) {
                        // loop to update the progress bar
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Each run flips the time text between visible and invisible; BlinkTimer runs it repeatedly.
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // blinkOn shows the phase just applied, then flips.
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    };

    // Field initializers run in text order, so blinkRunnable is already set when it is passed in
    // here.
    private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

}
