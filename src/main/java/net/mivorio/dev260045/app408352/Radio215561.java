/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending intents to a bound
 * AudioService, keeping the list, the buttons, the track title and the elapsed time in step with
 * the service's local broadcasts. The playlist is built straight from resource arrays, or, when
 * Playlist.isExpandable says so, loaded or expanded by Radio215561_PlaylistManager. The manager
 * hands it back through a shared static slot plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast, which PlaylistManagerReceiver adopts. onStart binds the service and registers three
 * receivers; onStop saves the playlist, unbinds and unregisters them, so all code that reads
 * audioService or the receivers relies on that pairing. Row context menus lead to setting a phone
 * sound through write-settings and storage permission steps, sharing, fetching track info behind
 * two managed dialogs, and download actions on AudioCacheService.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the play, pause, stop, previous, next, shuffle and repeat views,
 * all dispatched by view id in onClick. It also takes the playlist adapter's row-click and
 * context-menu callbacks, which pass the row position on to playTrack or into context menu item
 * ids.
 */
public class Radio215561 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Builds "radio_event": "Radio" lowercased to "radio", followed by "_event". The play,
     * refresh, row-click and download paths call it next to getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * -1 means not looked up yet. onCreate fills it from AppInfo.getAppNameResId, and the share
     * paths pass it to AppInfo.getAppTitle when there is no track text to share.
     */
    int appIconId = -1;

    // View components
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper. The track
     * info code uses it to move dialog work into a later main-thread message.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved in the instance state so the title survives recreation, and the Stopped handling
     * compares it with the no_track string.
     */
    private String statusText;
    /**
     * Set false in onCreate and cleared after use. When true, the service connection or
     * refreshPlaylistView starts the first row.
     */
    private boolean autoPlayPending;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, with -1 for none. Both the
     * service connection and refreshPlaylistView check it, so whichever of the playlist and the
     * service arrives second starts the track; it is then reset so a reconnect does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Holds which sound type (1 ringtone, 2 notification, 3 alarm) waits on a permission round
     * trip, or -1. It lives across the dialog, the system settings screen and onActivityResult,
     * and every outcome resets it with pendingTrackIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row the pending sound request applies to, or -1. onActivityResult continues only
     * when both pending fields are set.
     */
    private int pendingTrackIndex = -1;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate ties it
     * to whether the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before refreshMenuItem existed. onCreateOptionsMenu replays
     * it, and it is saved across recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is meant to show. The dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private boolean cacheBound;
    private boolean playlistExpandable;

    private Radio215561.CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    private MenuItem refreshMenuItem;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view. It is captured in onSaveInstanceState
     * and reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a
     * new track.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the text shown by the track info dialog.
     * They are saved and restored with the instance state so a recreated dialog shows the same
     * values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is in progress; onCreate treats a
     * restored value as pending track info, and it is cleared on completion, cancel, failure and
     * destroy.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel it
     * with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in differsFromLastHtml. When they match, the stream fetch
     * is skipped and empty info is shown. Volatile because the info tasks work off the main
     * thread.
     */
    volatile String lastTrackInfoHtml;

    /**
     * Last non -1 swatch color from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The activity's playlist. It can be swapped for the service's own instance when isSameAs
     * matches, after which shuffle, repeat and current index changes are shared by both.
     */
    private Playlist playlist;
    /**
     * Null until playerConnection connects. It is kept after onServiceDisconnected and dropped in
     * onDestroy, so most code checks it for null before sending intents.
     */
    private AudioService audioService;
    /**
     * serviceBound and serviceBinding together keep onStart and playTrack from calling bindService
     * twice while a connection is pending or live; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates the ringtone entry of the row context menu and its handler in onContextItemSelected.
     * These private flags are only read in this class, so ringtone, notification and alarm entries
     * stay out while sharing stays in.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Checked in onCreateOptionsMenu: true pins the share item as an always-shown action, false
     * removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Set when cacheConnection connects. While it is null, download and delete actions fall back
     * to starting AudioCacheService with an intent, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the elapsed time view and then flips blinkVisible, so the time
     * flashes while playback is paused; whoever stops it makes the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Rotation of the default display recorded in onCreate.
     */
    private int displayRotation = -1;
    private CacheLoader cacheLink;
    /**
     * A single reused Toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * applyToolbarColors overwrites textColor and toolbarTint from the toolbar theme or from the
     * swatch text color.
     */
    private int textColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * Connection for AudioService. On connect it refreshes the UI, restarts blinking for a paused
     * track, reconciles playlists with the service, then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; audioService is null-checked right
            // after because the reference may yield null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist checks so buttons and time reflect whatever the service is
            // already doing.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist with the same identity, the
                // service's instance is adopted so both sides share one current index and state,
                // and the adapter is rebound to it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumeEnabled(false);
                }
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist, so the request
                // is dropped instead of restarting what the user paused.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when nothing was started, and the return skips the
                    // autoPlayPending branch, so a later reconnect cannot replay the request.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Pending autoplay with no specific row starts from row 0.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops here; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it names the shared audio cache file and this
     * activity's playlist cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFile("Radio215561_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheLink is cleared with the flag when the cache service goes away.
            cacheLink = null;
        }
    };

    public Radio215561() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Array of class names read from resources, returned as the parent classes for this
        // activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio215561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The title resource is shared with getActivityTitleForAnalytics.
        setToolbarTitle(R.string.Radio215561_activity_title);

        // The controls row is a ViewStub filled with the radio layout. NO_ID as inflated id keeps
        // the inflated root's own id from its layout, and the stub is hidden if inflation returns
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and get this activity as listener; updatePlayPauseButtons
        // repeats the lookup when a field is still null.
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
        // The recycler view is used without a null check here and in several handlers, so the
        // layout must contain R.id.recycler. Fixed size tells RecyclerView that adapter changes do
        // not resize the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconId == -1) {
            appIconId = AppInfo.getAppNameResId(this);
        }

        // trackInfoPending is true when the dialog was showing or a restored item means a fetch
        // was in progress; it later picks the playlist age limit.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The saved key "LastBad7Html" pairs with onSaveInstanceState, so the two must change
            // together.
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is written back to the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Reads the autoplay row; -1 when the extra is missing.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Skipped when the manager is already loading, so a recreation does not start a second
        // load; its broadcast will arrive at the new receivers.
        if (!Radio215561_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio215561_track_types, R.array.Radio215561_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no track info pending, a saved playlist up to one day old (DAY_IN_MILLIS,
                // 86,400,000 ms) is accepted; with track info pending the limit passed is 0.
                long maxPlaylistAge = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxPlaylistAge);
            } else {
                // Non-expandable playlists are built here from the files, titles, descriptions and
                // types arrays, with automatic expand mode, the current shuffle order and repeat
                // off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio215561/radio_playlist_408352_260045_215561";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio215561_track_files, R.array.Radio215561_track_titles, R.array.Radio215561_track_descriptions,
                        R.array.Radio215561_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as playlist id, which the download action also sends to
                // the service.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Fresh start while the manager is busy: compute expandability again. After recreation
            // the bundle values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio215561_track_types, R.array.Radio215561_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner for an expansion still running. Since the menu does not exist yet,
            // startRefreshSpinner only records the request in refreshSpinning.
            if (Radio215561_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));


        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Returns the listening_to string wrapped around a description of the track. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then a space and the uri
     * when the track has a shareable uri. An untitled track gives its uri alone, and a null track
     * gives the format with "".
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                text = title;

                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album and year is
                // non-empty; present parts join with ", " in that fixed order, with missing ones
                // skipped.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }

                // Only titled tracks reach this point, so an untitled track's uri is never added
                // twice.
                if (track.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, row valid, not a live
     * stream, and no ringtone on a device without phone radio. Only then is SetRingtoneService
     * started with the item, the playlist folder and the sound type; each failed check shows its
     * own toast.
     */
    private void setAsSound(int index, int type) {
        // Holds the storage state string, not a folder path.
        String folder =
                Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(folder)) {
            if (playlist != null) {
                // An out-of-range index gives null, which leads to the could-not-get-item toast.
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localized name of a RingtoneManager type for messages; any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * -1 takes the text color from the toolbar theme and leaves the current one when the theme
     * attribute is missing; any other value is used as is. Play, pause and stop icons are tinted
     * with SRC_IN, which keeps their shape and replaces their color; the title and time take the
     * same color.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            textColor = color;
        }
        // toolbarTint starts from textColor and is replaced only when the theme supplies a tint
        // for it.
        toolbarTint = textColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch color of -1 leaves the controls background alone, but the text color is still
     * applied; -1 text color again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Asks the playlist manager service to read the JSON playlist file if it is not older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
     * the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio215561.PlaylistManager.action.LOAD",
                null, this, Radio215561_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio215561_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a manager expansion of the resource arrays into a full playlist, saved to the JSON
     * file afterwards, and shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio215561.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio215561_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio215561/radio_playlist_408352_260045_215561";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The settings shell goes into the manager's static slot before startService, so the
        // manager finds it; savePlaylist writes the same slot, so the last writer before the
        // service runs wins.
        Radio215561_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio215561_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio215561_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio215561_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio215561_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio215561_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use. It then scrolls to the
     * row saved by savePlaybackPosition in this activity's own preferences, and finally runs any
     * autoplay once the service is also present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio215561));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same rule as the service connection: play only if the service is stopped, or paused on
        // another playlist. The request is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * One preferences file shared by name for player settings (PLAYLIST_MODE, REPEAT_MODE),
     * separate from getPreferences, which holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle order comes from the activity's playlist first, then from the service, then
     * SEQUENTIAL when neither exists. order starts null, so the lookup block runs on every call.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order =
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Sets the order on our playlist and on the service's playlist, which may be the same object.
     * It then stores the enum name with a synchronous commit and shows the toast only for a
     * non-empty message. order must not be null because name() is called on it.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist inService = null;
        if (audioService != null) {
            inService = audioService.getPlaylist();
        }
        if (inService != null) {
            inService.shuffleMode = order;
        }
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Fallback repeat mode when there is no playlist to read one from.
     */
    private static Playlist.RepeatMode getRepeatModeForBroadcast() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The service gets the mode through its setter, the playlist by field, and the name is
     * committed to the player preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1, e.g. an empty list or no row fully
     * on screen) stored as 0. It also stores the playlist's player state and current index;
     * onPause and the refresh action call it.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Looks the time view up lazily; stays silent when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Does anything only when the service holds this playlist. The title is written only while
     * trackTitleView is null, which playTrack and onStop arrange. A position of -1 shows "0:00",
     * and while playing any queued progressUpdater is removed before one is posted a second later,
     * so only one update loop runs.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime = (position != -1)
                            ? TimeFormatter.format(position) : "0:00";
                    setCurrentTimeText(currentTime);
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * "Playing" here means the service's playlist has the same identity as ours, whatever the
     * playback state.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return playingThisPlaylist;
    }

    /**
     * Sets the playlist's current index first, then needs the row from the adapter and a non-null
     * service. With both, it hands the playlist to the service and starts the play action with the
     * index; it then binds if not yet bound, or refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setResumeEnabled(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // Nulling the cached view makes refreshPlaybackUi rewrite the title from the
                // service for the new track.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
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
     * Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE (devices without a
     * phone radio) gives false.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            isPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * Cases that leave handled false also go to the superclass. The shuffle cases act and still
     * pass on, and the repeat cases pass on only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the list position before the refresh expands the playlist, so the rebuilt list
            // can scroll back to it.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Share text, in order of preference: the service's now-playing text wrapped in
            // listening_to plus the current item's shareable uri; else the playlist's current item
            // through buildNowPlayingText; else listening_to with the app title. A now-playing
            // text equal to no_track counts as empty.
            case R.id.share:
                String title = null;
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title == null || title.length() == 0 ||
                            title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlaying = playlist.getCurrentItem();
                    title = buildNowPlayingText(nowPlaying);
                } else {
                    title = "";
                }
                String text;
                if (title.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppTitle(this, appIconId));
                } else {
                    text = title;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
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
            default:
                handled = false;
                break;
        }
        if (!handled) {
            // The superclass decides for items not handled here.
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    /**
     * Writes every field onCreate restores; the keys must match on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the restored
        // value comes back as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * False for a null value, so a live stream with a null uri shows empty info without starting a
     * fetch. Otherwise true when the value differs from lastTrackInfoHtml.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastTrackInfoHtml);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands our playlist to the service and starts its current index, or 0 when there
            // is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves tracks itself; otherwise only the
                // local current index moves and the list is redrawn to show the new selection.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, starting from
                // the playlist's current mode.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeForBroadcast();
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
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. playing is forced false when the service is on
     * another playlist, so this screen offers play in that case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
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
     * Cancels a running info fetch with interruption and drops the item and the service reference
     * before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions, such as NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids name the action and item ids carry the row position, which onContextItemSelected
     * reads back. Group 6 is track info and groups 1 to 4 are sound and share entries; groups 11
     * to 19 are handled in onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Order 0 places track info ahead of the entries added with Menu.NONE.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs the flag and a phone radio, matching the check in setAsSound.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row index, and NO_POSITION goes straight to the superclass. Handled
     * groups return true; unknown groups fall to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        int index = menuItem.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Sound entries go to the storage permission step when system settings are
                    // writable. Otherwise they first open the write-settings screen, and
                    // onActivityResult resumes with the storage step.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_WRITE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_WRITE_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM_SOUND, index);
                        }
                    }
                    break;
                // Shares the chosen row's description, falling back to the app title text when it
                // is empty.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppTitle(this, appIconId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Remembers the row's item and opens the progress dialog; onPrepareDialog starts
                // the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Download-then-play for non-live downloadable rows. A PendingIntent for
                // AudioService's play action carries the row, player type, playlist id, the
                // manager's action prefix, the title and a nested PendingIntent that reloads the
                // playlist file. Fresh IdGenerator request codes keep these PendingIntents
                // distinct, since matching ignores extras and flags 0 would reuse an earlier one
                // with old extras.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            int notificationId = IdGenerator.next();
                            Playlist serviceList = playlist;
                            String title = selectedItem.title;
                            Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                            if (serviceList != null) {
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", serviceList.id);
                            }
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio215561_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Radio215561_PlaylistManager.createLoadIntent(this, "Radio215561_playlist.json");
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service downloads directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the PendingIntent does the same
                                // through a service start.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with no autoplay, under the same downloadable and non-live
                // checks.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Pause applies only when the row is the current track of the service's playlist
                // and that playlist matches ours.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setResumeEnabled(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Stop, under the same condition as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setResumeEnabled(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Resets playback progress. For the current track the service position resets and
                // the cache progress goes to 0; for any other row only the cache progress resets,
                // which needs the cache service. The list is redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean updateLister = false;
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setResumeEnabled(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updateLister = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                updateLister = true;
                            }
                        }
                        if (updateLister) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's download, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return result;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Installs a freshly delivered playlist into the service. If the service's playlist is a
     * different object with another identity, the method returns and leaves the service alone. If
     * the service holds no playlist, the new one is installed directly.
     */
    private void setCurrentPlaylistForBroadcast(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Same identity but different object: the current index is carried over. The
                // service's index is kept when its item matches the service's current item;
                // otherwise the current item is searched in the new list, first as an item, then
                // by uri. Example: service index 2 holds another item, the current item is found
                // at 5, so index 5 is set. It is set only when valid.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state before being handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Dialog IDs
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Passed to showDialog; onCreateDialog and onPrepareDialog switch on these ids.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    // Permission request IDs
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    /**
     * The three request codes double as sound type markers in pendingPermissionRequest and pick
     * the RingtoneManager type after a grant; REQUEST_WRITE_SETTINGS goes through onActivityResult
     * instead.
     */
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARM_SOUND = 3;

    // Other request IDs
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Below API 23 the write-settings permission is granted at install time, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A grant of the first permission sets the pending row as the matching sound; denial does
     * nothing. Pending fields are cleared afterwards in every case, including codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request, then either sets the sound at once when storage write is already
     * granted, or asks. A rationale dialog comes first when the platform says to show one, with OK
     * requesting the permission and cancel clearing the pending fields; otherwise the system
     * request runs directly.
     */
    private void requestStoragePermissionAndSet(int requestId, int index) {
        pendingPermissionRequest = requestId;
        pendingTrackIndex = index;
        boolean granted =
                ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") ==
                        PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            boolean canAskAgain =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            "android.permission.WRITE_EXTERNAL_STORAGE");
            if (canAskAgain) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio215561.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio215561.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestId);
            }
        } else {
            // Already granted: act now and clear the pending fields, since no callback will do it.
            switch (requestId) {
                case PERMISSION_REQUEST_WRITE_RINGTONE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_ALARM_SOUND:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need first; OK opens the system write-settings screen for this package, whose
     * result onActivityResult receives. Negative or cancel clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestId, int index) {
        pendingPermissionRequest = requestId;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, told apart by which; back or touching outside goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, listener);
        alertBuilder.setNegativeButton(android.R.string.cancel, listener);
        alertBuilder.setOnCancelListener(cancelListener);
        alertBuilder.create().show();
    }

    /**
     * Saves the list position whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The settings screen's result code is not used; canWriteSettings is checked again instead.
     * When writable and both pending values remain, the flow continues with the storage permission
     * step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The share item is pinned as an action with its icon. The refresh item survives only when
     * needRefreshAction is set, in which case it is cached and any deferred spin is replayed;
     * otherwise the cached item is cleared so spinner calls become flag updates.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view. Without the item the request is stored in
     * refreshSpinning and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the item exists and drops any deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds to AudioService with the START action unless a binding is live or pending. It
     * registers the three receivers with the local broadcast manager when they are null, so
     * repeated starts do not register twice, and refreshes the UI for a service that is already
     * bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound &&
                !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio215561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio215561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio215561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio215561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio215561.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is still saving or
     * expanding, cancels the sync task, unbinds, unregisters and nulls the receivers, and drops
     * cached views. It also stops the spinner, the blinking (leaving the time visible) and the
     * progress loop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio215561_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshSpinner();
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE start, so the manager saves
     * this instance; the receiver ignores the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio215561.PlaylistManager.action.SAVE",
                null, this, Radio215561_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio215561_playlist.json");
        Radio215561_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings an expandable playlist back in step with the manager's last status: EXPANDED expands
     * again and SAVED reloads, accepting a file up to a day old. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio215561_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still carries the
     * latest title.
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

    // Dialog methods

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are cached after creation, so the track info view built here is kept in
        // trackInfoView for onPrepareDialog and onSaveInstanceState. Both of its exits clear
        // showingTrackInfo.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Indeterminate progress while info loads. Its cancel listener acts only when a task
            // is running: it cancels the task, clears the item and removes the dialog so the next
            // showDialog builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. DIALOG_TRACK_INFO fills the view from the trackInfo fields;
     * DIALOG_GETTING_TRACK_INFO starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    // Each section (artist, album, year, shoutcast, description) shows its
                    // heading, rule and text only for a non-empty value and is gone otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted because the scroll view has not laid
                            // out its new content yet at this point.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams use StreamInfoTask2 unless their uri matches lastTrackInfoHtml, which
            // shows empty info at once. Other items use AssetInfoTask for assets or StreamInfoTask
            // for a uri. With no item, the error runnable is posted.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        if (differsFromLastHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(new TrackInfoResultCallback(this, audioItem));
                            trackInfoTask = streamInfoTask2;
                            streamInfoTask2.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        final TrackInfoListener handler = new TrackInfoLoadListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(handler);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Asset names are prefixed with the playlist folder when one is
                                // set; example: folder "music", uri "a.mp3" opens "music/a.mp3".
                                String filename = audioItem.uri;
                                String type = playlist != null ? playlist.folder : null;
                                if (type != null && !"".equals(type)) {
                                    filename = type + "/" + filename;
                                }
                                assetInfoTask.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new TrackInfoRefreshRunnable(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(handler);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to mainHandler so it runs in a
     * later main-thread message, whatever thread delivered the result. The runnable removes the
     * progress dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // Compared by reference with TrackInfo2.empty(), so only that shared empty
                    // value counts as no stream info.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title is the item title, a blank line, then
                        // the song. Example: "Station" and "Tune" give "Station", two line
                        // separators, "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle()
                                : audioItem.title;
                        // The stats text starts with online when streamStatus is non-zero and
                        // offline when it is 0, then lists current and unique listeners, peak,
                        // maximum and bitrate on separate lines.
                        shoutcast = getString(info.streamStatus != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so those sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new track's info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Updates the elapsed time, and the seek bar when one is cached, then reschedules itself a
     * second later only while the service is playing, so the loop ends on pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles each row's cache state with the files on disk and with what
     * the service is playing, redrawing the list if anything changed. The radio field must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio215561 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // autoDelete holds CacheSettings.isCacheEnabled(); a cached flag is kept only when
                // it is true, the entry has a file name and that file exists.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean playlistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared against
                    // AudioItem.empty() instead of a playing item.
                    AudioItem playlistTrack = playlistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = radio.playlist.size();
                    updated = false;
                    // Stops early once cancelled, since onStop cancels the task.
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayTrack = item.isSameTrack(playlistTrack);
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                // A cached entry whose file check fails loses its cached flag.
                                if (cacheItem.cached) {
                                    if (!(autoDelete &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoDelete &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState oldState = cacheItem.state;
                                // With auto download on, queued downloadable non-live rows start
                                // downloading. Rows still marked playing or streaming that are not
                                // the service's current track become STOPPED.
                                if (autoDownload &&
                                        oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (oldState == CacheItem.CacheState.PLAYING ||
                                        oldState == CacheItem.CacheState.STREAMING) {
                                    if ((!playlistPlaying) || (!isPlayTrack)) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service changes nothing here.
                            if (playlistPlaying) {
                                if (isPlayTrack) {
                                    boolean updating = false;
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        updating = true;
                                    } else if (radio.audioService.isPaused()) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        updating = true;
                                    }
                                    if (updating) {
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached and downloaded flags are reconciled. The
                    // continue statements skip rows that need no change, so they do not count as
                    // updates.
                    int listSize = radio.playlist.size();
                    updated = false;
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if ((autoDelete &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        continue;
                                    } else {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (autoDelete &&
                                                radio.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                            radio.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (radio.playlist != null) {
                    AudioCacheService service = radio.audioCacheService;
                }
            }
            // Boxed for the raw AsyncTask; onPostExecute unboxes it.
            return new Boolean(updated);
        }

        /**
         * Runs on the main thread and redraws only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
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

    /**
     * Applies manager results. LOADED and EXPANDED swap in the manager's playlist, NOT_LOADED
     * falls back to expanding from resources, and of the error statuses only ERROR_EXPANDING stops
     * the spinner. valueOf throws on a status string that is not a PlaylistStatus name.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio215561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the swap: the service's playlist belongs to us when it has none
                // or it matches our old playlist.
                boolean playlistBelongsToService = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // The user's repeat and shuffle choices are read from the old playlist and carried
                // onto the new one.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeForBroadcast();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist managerPlaylist =
                        Radio215561_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistForBroadcast(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (playlistBelongsToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Restarts blinking when this playlist is paused in the service.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app408352.Radio215561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file makes the playlist get built from resources instead.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app408352.Radio215561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as LOADED but without saving, since the expansion request asked the
                // manager to save after expanding. The spinner stops even when no playlist came
                // back.
                boolean playlistBelongsToService = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeForBroadcast();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist managerPlaylist =
                        Radio215561_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistForBroadcast(playlist);
                    refreshPlaylistView();
                    if (playlistBelongsToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("net.mivorio.dev260045.app408352.Radio215561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.Radio215561.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update
     * buttons, time, title and blinking, and then the list is redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws on anything else,
                // including null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // Stopped resets seek bar and time to 0. It also stops blinking and clears
                        // the title unless it already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's title, switches to the pause button, resets
                    // progress and stops blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes the UI, which restarts the progress loop; the button
                    // switch follows.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the seek bar moves only when it is cached, and
                // the time text updates either way.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. When the service is stopped and the title shows
                // something other than no_track, the title is cleared instead. Example: stopped,
                // statusText "Song", incoming "Song" gives "".
                String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a null message is ignored.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
