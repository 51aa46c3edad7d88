/*
 * Shows a list of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService. It sends the service play, pause, stop, previous and next intents and mirrors its
 * state from local broadcasts. The list comes from Radio78963_PlaylistManager: onCreate either
 * asks that service to load or expand the list, or builds it from resource arrays, and later
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts swap in the new list, pass it to the service and
 * redraw. When onServiceConnected finds that both sides describe the same list, this screen adopts
 * the service's object, so changes made by either side are seen by both. onStart binds the service
 * and registers three receivers, onStop undoes both, and the connection callback runs any pending
 * auto-play. Long-press menus lead to setting ringtones behind two permission checks, sharing,
 * download-cache actions and a track-info dialog filled by background tasks.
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

public class Radio78963 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable hands it this activity and the key "material".
     */
    private static ParentChecker activityHelper = new ParentChecker();
    /**
     * -1 means not set yet. onCreate fills it once from AppInfo.getAppNameResId, and both share
     * paths pass it to AppInfo.getName for the fallback sentence.
     */
    int themeColor = -1;
    /**
     * The list shown in the RecyclerView. Manager broadcasts replace it, and onServiceConnected
     * may swap it for the service's own copy of the same list.
     */
    private Playlist playlist;
    /**
     * True when the resource track arrays must be expanded through the playlist manager. It
     * decides between going through the manager and building the list directly, and it gates the
     * save in onStop and the reload in onRestart. It is saved across rotation.
     */
    private boolean playlistExpandable;
    private CacheLoader playlistLoader;
    /**
     * Set only in onServiceConnected. It stays null until a bind completes, so each use checks it
     * first.
     */
    private AudioService audioService;
    /**
     * With pendingRequestIndex, this remembers which sound action (1 ringtone, 2 notification, 3
     * alarm, the same numbers as the context-menu groups) and which row are waiting on a
     * permission answer. -1 in both means nothing is pending. The pair survives the trip to the
     * system settings screen or the permission prompt, and is reset on each outcome.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    private AudioCacheService cacheService;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Cancelled and cleared in onStop, so a sync cannot deliver its result after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the shown text instead
     * of queuing several toasts.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Text and icon colour for the control bar. applyToolbarColor replaces both from the swatch
     * callback or the toolbar theme. accentTextColor equals textColor unless the theme supplies a
     * tint.
     */
    private int textColor = 0xdfffffff;
    private int accentTextColor = 0xdfffffff;
    /**
     * Set while the instance is retained for a configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Looked up lazily and set to null in onStop. The receivers and progressUpdater check it, and
     * without it they update only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across rotation and compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding is
     * raised when bindService is called, so onStart does not bind a second time while the first
     * bind is still connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a list and the service plays it,
     * then resets it so it fires once. autoPlayPending asks for row 0 the same way, but onCreate
     * sets it to false.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Obtained in onCreate and used to register the three receivers in onStart and unregister them
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The refresh menu item, kept only while needRefreshAction is set. It is null until the
     * options menu is built, which is why updateRefreshSpinner may have to defer.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item. It is set when the list can be expanded and
     * is saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Each of these flags gates both adding a context-menu or action-bar entry and acting on it in
     * the handlers.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when a refresh spinner was asked for before refreshItem existed. onCreateOptionsMenu
     * starts the spinner once the item exists, and stopRefreshAnimation clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Current phase of the blinking elapsed-time view; each blink tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so runnables posted here run on the thread that created
     * it. Track-info results are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * State of the track-info dialog (id 2): whether it is showing, its scroll offset and the text
     * of each section. All of it is written in onSaveInstanceState and read back in onCreate so
     * the dialog can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows; pendingTask holds
     * the running task. Both are cleared when a result arrives or the dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * Volatile because it is read from task threads. A stream whose uri equals it is shown without
     * fetching metadata, and the value is carried across rotation.
     */
    volatile String lastBadUrl;

    /**
     * Runs when a bind from onStart or playTrack completes. It caches the service, syncs the
     * controls, reconciles the two playlists and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the app's ServiceBinder; the cast fails for any other binder.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // Update UI to reflect current state
            updatePlaybackUi();

            // A service that is already paused on this list restarts the blinking time, the same
            // as the Paused broadcast does while the screen is open.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this screen's list with
                // auto-play turned off, so handing it over does not start sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Verify that playlists are the same
                    boolean matched = playlist.isSame(servicePlaylist);

                    // If they match, use the service's copy
                    if (matched) {
                        // After this assignment this screen and the service refer to one object,
                        // so index and state changes made by the service show up here without
                        // copying.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter holds its own reference to the list. It must be pointed at
                        // the adopted copy, or rows would keep drawing the discarded one.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The requested row plays only when the service is stopped, or is paused on a
                // different list. A track already playing or paused from this list is left alone.
                // Example: AutoPlayTrack 2 with the service stopped plays row 2; with the service
                // paused on this same list, nothing starts.
                if (autoPlayTrack >= 0) {
                    // Play it
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }

                    // Cleared whether or not the row played, so a later reconnect cannot replay
                    // it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track
                    playTrack(0);

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for a binding to AudioCacheService. On connect they point the cache service at its
     * working file and load this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadFile("Radio78963_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick shows or hides the elapsed-time view and then flips blinkVisible, so ticks
     * alternate. It starts when playback pauses. Any other state, and onStop, stop it and force
     * the view visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time text, treating -1 as no position (the
     * bar gets -1 and the text reads 0:00). It reposts itself one second later only while the
     * service reports playing, so the chain ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String text = TimeFormatter.format(seekPos);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update again in 1000 ms
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // With no seek bar the same cycle runs on the time view alone, and the repost
                    // goes through that view.
                    int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        String text = TimeFormatter.format(seekPos);
                        setCurrentTimeText(text);
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update again in 1000 ms
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item. It starts from the title, adds in parentheses
     * whichever of album, artist and year are non-empty, separated by commas, and appends the uri
     * when hasShareableUri allows it. An untitled item uses its uri instead. Example: title
     * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". The text always goes
     * through the listening_to string, even for a null item.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            boolean showTitle = title != null && title.length() > 0;

            if (showTitle) {
                String albumName = item.album;
                String artistName = item.artist;
                String yearDate = item.year;

                boolean showAlbum = albumName != null && albumName.length() > 0;
                boolean showArtist = artistName != null && artistName.length() > 0;
                boolean showYear = yearDate != null && yearDate.length() > 0;

                // Parentheses are added only when at least one detail exists, so a title with no
                // details stays bare.
                if (showAlbum || showArtist || showYear) {
                    String str = title + " (";

                    if (showAlbum) {
                        str += albumName;

                        if (showArtist) {
                            str += ", " + artistName;
                        }

                        if (showYear) {
                            str += ", " + yearDate;
                        }
                    } else {
                        if (showArtist) {
                            str += artistName;

                            if (showYear) {
                                str += ", " + yearDate;
                            }
                        } else if (showYear) {
                            str += yearDate;
                        }
                    }

                    str += ")";

                    title = str;
                }

                boolean showShoutcast = item.hasShareableUri();

                if (showShoutcast) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                // With no title, the uri alone is used; a null or empty uri leaves the text empty.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResId);
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is dropped unless the
     * service is on this screen's list, so another screen's playback never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws on an unknown
                // or null name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing a new track sets the title from the service, resets bar and time
                    // to zero, and shows the pause button before sound actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused brings back the play button and starts the elapsed time blinking.
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                        break;
                    case Stopped:
                        // Stopped can arrive after onStop cleared seekBar, so the view is looked
                        // up again before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked unless it currently shows the no_track
                        // message.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                }

                // Rows are redrawn after every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is absent.
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    String text = TimeFormatter.format(seekPos);
                    setCurrentTimeText(text);
                } else {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(seekPos);
                    setCurrentTimeText(text);
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track message. A real text that arrives while the
                // service is stopped is blanked instead, as in the Stopped case, unless the title
                // already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");

                // An error replaces the title only when a message is supplied.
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

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces the current one, a
     * missing saved list starts an expansion, and the end or failure of an expansion stops the
     * refresh spinner. PLAYLIST_SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app408352.Radio78963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is evaluated against the old list, before the swap: the service is updated
                // later only if it had no list or was already on this one.
                boolean isService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                // Each load keeps the current list's repeat mode and sets shuffle to
                // getDefaultPlaylistMode(), whatever the stored file held.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist loadedPlaylist = Radio78963_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist may carry the service's current track into the new
                    // list before the view redraws it.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Save this playlist so that any changes to repeat and shuffle modes are recorded
                    savePlaylist();

                    // Update service as needed
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update UI
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app408352.Radio78963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be loaded, so the list is built again from resources through
                // the manager.
                startPlaylistExpand();
            } else if ("net.mivorio.dev260045.app408352.Radio78963.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that the list is not saved here,
                // because the expand request asked the manager to save afterwards. The spinner
                // stops even when no list came back.
                boolean isService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist loadedPlaylist = Radio78963_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Update service as needed
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if (!"net.mivorio.dev260045.app408352.Radio78963.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Only ERROR_EXPANDING ends the spinner; load and save errors leave the screen as
                // it is.
                if ("net.mivorio.dev260045.app408352.Radio78963.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");

                    if (statusStr != null) {
                        // The STATUS extra must be a PlaylistStatus name, or valueOf throws.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                        switch (status) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                        }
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

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to expand the resource track list. A placeholder list
     * carrying this screen's path, modes and class name is stored in the manager's static slot
     * before the service starts. The four resource array ids and the JSON file name go as extras,
     * and the manager is told to save after expanding. The spinner then starts, or is deferred
     * until the menu exists.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78963.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio78963_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio78963/radio_playlist_408352_260045_78963";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle carries over from the current list, or else the service, or else SEQUENTIAL;
        // repeat always starts OFF here.
        expander.shuffleMode = getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio78963_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78963_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78963_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78963_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78963_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78963_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current list. It then scrolls
     * back to the saved row and, once the service is bound, runs any pending auto-play. It does
     * nothing before the RecyclerView exists.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78963));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaylistState; it is 0, the top row, when nothing has
            // been saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play it
                boolean matched = playlist.isSame(audioService.getPlaylist());

                // Same rule as on connect: play only when the service is stopped, or paused on a
                // different list; && binds tighter than ||.
                if (audioService.isStopped() || audioService.isPaused() && !matched) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Play the first track
                boolean matched = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !matched) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands a new list to the service without losing its place. If the service holds a different
     * list (isSame is false), it is left untouched. For the same list, the service's current index
     * is kept when the new list has the same item there; otherwise the current item is looked up
     * by item, then by uri, and applied only when valid. The player state is copied across.
     * Example: the service is on row 3 and one row was inserted above it; row 3 now holds another
     * item, indexOf returns 4, and the new list's current index becomes 4.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                // When the service already holds this screen's object, only the player state needs
                // copying.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // Update playlist without changing current item (even if its index has changed)
                    int tempIndex = servicePlaylist.getCurrentIndex();

                    if (tempIndex == -1 || !newPlaylist.isValidIndex(tempIndex) || !AudioItem.areSame(
                            newPlaylist.getItem(tempIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            tempIndex = newPlaylist.indexOf(currentItem);
                            if (tempIndex == -1) {
                                tempIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            tempIndex = -1;
                        }
                    }

                    // Verify that it isn't beyond the end of the collection
                    if (newPlaylist.isValidIndex(tempIndex)) {
                        newPlaylist.setCurrentIndex(tempIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no list, so an idle service always takes the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Moves the list cursor to index. If the adapter has an item there and the service is known,
     * it gives the service the list and sends its play action with TRACK_INDEX. Clearing
     * trackTitleView makes updatePlaybackUi fetch the now-playing text again. When the service is
     * not bound, it binds with the same intent and leaves the UI update to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent for a row with no item or before the service connects, but the cursor
        // move above still stands.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);

            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * A tap on a row plays that row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position and its group
     * id picks the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected switches on these. An invalid position adds nothing, and the ringtone
     * entry also needs a device that reports telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneDevice()) {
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
     * Handles the control bar. Play, pause and stop go to the service as intents and do nothing
     * before it is bound. Previous and next go to the service only while it is on this list;
     * otherwise they move the local cursor and redraw. Shuffle flips the current mode, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // Play resumes from the list's current index, or 0 when there is no list.
                intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);

                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());

                startService(intent);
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
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());

                startService(intent);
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
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode newShuffleMode;
            String message;

            // The current mode comes from the list, then the service, then SEQUENTIAL, so the
            // toggle always has a starting value.
            if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }

            setPlaylistMode(newShuffleMode, message);
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode newRepeatMode;
            String message = "";

            // A missing list or mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }

            setRepeatMode(newRepeatMode, message);
        }
    }

    /**
     * App-wide preferences file for the shuffle and repeat keys. It is separate from
     * getPreferences, which is private to this activity and holds the list position and player
     * state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the current shuffle mode from this list, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row and, when there is a list, its player state and current
     * index in this activity's preferences. commit writes synchronously, so the values are stored
     * before the caller goes on. With no fully visible row, 0 is saved.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs == null) {
                return;
            }

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    // playerState must not be null here, because name() is called on it.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when both sides exist and the service's list isSame as this one; most updates
     * driven by the service are gated on it. It does not check whether anything is actually
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, which may be the same object.
     * It stores the mode under PLAYLIST_MODE and toasts the message when it is non-empty; the menu
     * passes null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setter rather than its list, then onto this list, and is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * From API 23 the user must grant write access to system settings; on earlier versions this
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Records the pending action and shows a dialog asking the user to open the system screen that
     * grants write-settings access for this package. That screen starts with request code 50,
     * which onActivityResult uses to continue into saveToStorage. Declining or cancelling clears
     * the pending action.
     */
    private void requestSettingsPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // The package uri limits the settings screen to this app's own entry.
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };

        showPermissionDialog(message, positiveButtonListener, cancelListener);
    }

    /**
     * Second gate after write-settings: the WRITE_EXTERNAL_STORAGE permission. When it is missing,
     * a rationale dialog is shown if the system advises one, otherwise the request goes out at
     * once. The action type is used as the request code, so onRequestPermissionsResult maps 1, 2
     * and 3 back to ringtone, notification and alarm. With the permission held, setRingtone runs
     * at once and the pending action is cleared. Any other type does nothing.
     */
    private void saveToStorage(int type, int index) {
        String message;
        pendingRequestType = type;
        pendingRequestIndex = index;

        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType is read when the button is pressed and still
                                // holds the type recorded above.
                                ActivityCompat.requestPermissions(Radio78963.this, new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };

                showPermissionDialog(message, positiveButtonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Builds an OK/Cancel dialog. Both buttons share one listener, which tells them apart by its
     * which argument; dismissing by back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveButtonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Checks in order that external storage is mounted, that the index holds an item, that the
     * item is not a live stream, and that a ringtone is set only on a phone. Each failure shows a
     * toast, the storage and stream ones naming the sound type. On success SetRingtoneService gets
     * the item, the list's folder and the RingtoneManager type.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        boolean cardPresent;

        // Determine whether external storage card is present
        String state = Environment.getExternalStorageState();

        cardPresent = Environment.MEDIA_MOUNTED.equals(state);

        if (!cardPresent) {
            String typeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        if (playlist != null) {
            AudioItem currentItem = null;

            if (playlist.isValidIndex(index)) {
                currentItem = playlist.getItem(index);
            }

            if (currentItem != null) {
                if (currentItem.type.isStream()) {
                    String typeName = getRingtoneTypeName(ringtoneType);

                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG)
                            .show();

                    return;
                }

                boolean phoneDevice = isPhoneDevice();

                if (!phoneDevice && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();

                    return;
                }

                // Start service
                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", currentItem);
                intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when telephony reports any phone type, and also when no TelephonyManager is available.
     * Only a device that reports PHONE_TYPE_NONE counts as not a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with this activity and the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78963_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the managed dialogs. Id 2 is the track-info dialog inflated from audio_track_info,
     * and id 3 an indeterminate progress dialog shown while info is fetched. Their content is
     * filled in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Either button or a cancel clears the flag, so onSaveInstanceState stops
                        // recording the dialog.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, buttonListener);
                builder.setOnCancelListener(cancelListener);

                dialog = builder.create();
            }
            break;
            case 3: {
                String message;
                DialogInterface.OnCancelListener listener;

                ProgressDialog progressDialog = new ProgressDialog(this);

                message = getString(R.string.getting_track_info);
                listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, allowing interruption, and removes the
                        // dialog so the next showDialog(3) builds and prepares a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            // Clear the pending target
                            pendingTrackItem = null;

                            // Dismiss dialog
                            removeDialog(3);
                        }
                    }
                };

                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(listener);

                dialog = progressDialog;
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background colour was found, so the control bar keeps its colour. The text
        // colour is applied either way, and -1 there falls back to the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Takes the control text colour from the argument or, for -1, from the toolbar theme's text
     * colour; if the theme attribute is missing, the colour stays as it was. accentTextColor is
     * derived from the theme's tint, and the play, pause and stop icons and the title and time
     * texts are painted with the text colour.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int styleId = ThemeUtils.resolveStyle(this, R.attr.toolbar_theme);

            if (styleId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, styleId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        accentTextColor = this.textColor;

        int styleId = ThemeUtils.resolveStyle(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            accentTextColor = ThemeUtils.getTintColor(ThemeUtils.createTheme(this, styleId), this.textColor);
        }

        // Set the play drawable's color to the desired color.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(this.textColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(this.textColor);
        }

        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Syncs title, time and play/pause buttons with the service, but only while it is on this
     * list. The title is fetched only when trackTitleView is null, which is why playTrack clears
     * that field. While playing, the progress runnable is removed before it is posted, so repeated
     * calls keep a single one-second chain.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int seekPos = audioService.getPosition();

                if (seekPos != -1) {
                    String text = TimeFormatter.format(seekPos);
                    setCurrentTimeText(text);
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Update again in 1000 ms
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so it can be saved and restored.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller says playing and the service
     * is on this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Dispatches on the group id set when the menu was built; the item id carries the row
     * position. Groups 1 to 3 pass write-settings and storage permission checks before setting a
     * sound, 4 shares, 6 opens track info, and 11 to 19 act on playback and the download cache.
     * Any group listed in the switch returns true even when its action did nothing; only unknown
     * groups and item id -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Shares the buildTrackText sentence for the row as a text/plain ACTION_SEND; a
                // missing list or item shows a toast instead.
                case 4:
                    if (shareMenuEnabled) {
                        String text = "";
                        boolean showError = false;
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemId);

                            if (currentItem != null) {
                                String listenText = buildTrackText(currentItem);
                                if (listenText.length() == 0) {
                                    String appName = AppInfo.getName(this, themeColor);
                                    listenText = getString(R.string.listening_to, appName);
                                }

                                text = listenText;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                showError = true;

                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            showError = true;

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (!showError && intent != null) {
                            startActivity(intent);

                            return true;
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);

                        if (currentItem != null) {
                            currentItem.type.isStream();

                            pendingTrackItem = currentItem;

                            showDialog(3);
                        }
                    }

                    return true;
                // Downloads a cacheable, non-stream item and plays it when the download is done. A
                // play intent carrying the row index, player type, list id, manager prefix, title
                // and a PendingIntent that reloads the saved JSON list is wrapped in a
                // PendingIntent. That is handed to the bound cache service, or sent in a DOWNLOAD
                // intent when no cache service is bound.
                case 11:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);

                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isStream()) {
                            // Both PendingIntents get fresh request codes, so they are not matched
                            // with earlier ones for the same target and reused with old extras.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String trackTitle = currentItem.title;

                            Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY",
                                    null, Radio78963.this, AudioService.class);

                            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", itemId);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            String prefix = Radio78963_PlaylistManager.getActionPrefix();
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", trackTitle);
                            }

                            String filename = "Radio78963_playlist.json";
                            Intent loadIntent = Radio78963_PlaylistManager.createLoadIntent(Radio78963.this, filename);

                            PendingIntent loadPendingIntent = PendingIntent.getService(Radio78963.this,
                                    IdGenerator.next(), loadIntent, 0);

                            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent autoIntent = PendingIntent.getService(Radio78963.this,
                                    requestCode, intent, 0);

                            if (autoIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(currentItem.uri,
                                            false, true, autoIntent);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", currentItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoIntent);

                                    startService(downloadIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();

                                return true;
                            } else {
                                Toast.makeText(Radio78963.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();

                                return true;
                            }
                        }
                    }
                    break;
                // Same eligibility check as group 11, but download only; the intent path sends
                // AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(currentItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }

                        return true;
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent path.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem currentItem = playlist.getItem(itemId);

                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }

                        return true;
                    }
                    break;
                // Both groups play the row as a tap would.
                case 14:
                case 15:
                    playTrack(itemId);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();

                    return true;
                // Pause here, and stop in group 17, act only when the row is the current item of
                // the list the service is on.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean matched = playlist.isSame(audioService.getPlaylist());
                        boolean currentItem = playlist.isCurrentIndex(itemId);
                        boolean paused = matched && currentItem;

                        if (paused) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                            startService(intent);
                        }

                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean matched = playlist.isSame(audioService.getPlaylist());
                        boolean currentItem = playlist.isCurrentIndex(itemId);
                        boolean paused = matched && currentItem;

                        if (paused) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());

                            startService(intent);
                        }

                        return true;
                    }
                    break;
                // Restarts the row from zero. The service position is reset when the row is the
                // current item of the service's list, and the cached progress is cleared whenever
                // a cache service is bound. Rows redraw only when one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean matched = playlist.isSame(audioService.getPlaylist());
                        boolean currentItem = playlist.isCurrentIndex(itemId);
                        boolean success = false;

                        if (matched && currentItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPosition();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getEntry(itemId), 0);
                            }

                            success = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getEntry(itemId), 0);

                            success = true;
                        }

                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            return true;
                        }
                    }
                    break;
                // Deletes the row's cached download through the bound cache service, or by a
                // DELETE intent when none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);

                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(currentItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", currentItem.uri);

                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Code 50 is the write-settings screen opened by requestSettingsPermission. Its result code is
     * ignored: the grant is checked again directly, and on success the pending action continues
     * into saveToStorage, which may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    saveToStorage(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the action types saveToStorage used, so each maps to its
     * RingtoneManager type, and the first result must be granted. The pending action is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast is created once and its text
     * replaced.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the control bar from a ViewStub, the list view and, from savedInstanceState, the
     * track-info and menu state. It then obtains a list: while the manager is idle, an expandable
     * list is loaded through it and a plain one is built from the resource arrays at once. While
     * the manager is busy, a later broadcast supplies the list. Finally it routes volume keys to
     * music, loads the ad, records the rotation and applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78963_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        boolean trackShown = false;

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            // The keys match onSaveInstanceState. trackShown is true when the info dialog was open
            // or an info fetch was still running.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackShown = showingTrackInfo || pendingTrackItem != null;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launching intent asks for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is loading or expanding, a new request is not sent; its broadcast will
        // bring the list.
        if (!Radio78963_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio78963_track_types, R.array.Radio78963_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Refresh if no saved state found
                // Don't refresh when returning from a screen rotation with track info showing or pending
                if (!showingTrackInfo && !trackShown) {
                    // 86400000 ms is 24 hours, the maximum age passed to the manager for the saved
                    // file. While track info is being restored after rotation, 0 is passed
                    // instead.
                    loadPlaylist(86400000L);
                } else {
                    // Don't refresh current playlist; just load it
                    loadPlaylist(0L);
                }
            } else {
                // Build the playlist directly from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio78963/radio_playlist_408352_260045_78963";
                expander =
                        expander.fromResources(this,
                                R.array.Radio78963_track_files,
                                R.array.Radio78963_track_titles,
                                R.array.Radio78963_track_descriptions,
                                R.array.Radio78963_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getDefaultPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // A restored instance keeps its saved flags; only a new one computes them again.
            if (savedInstanceState == null) {
                // Fresh instance while the playlist manager is busy
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio78963_track_types, R.array.Radio78963_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is already running, the spinner starts now, or once the menu exists.
            if (Radio78963_PlaylistManager.isExpanding(this)) {
                updateRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // Remember the current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item stays
     * only when needRefreshAction is set, and a spinner asked for before the menu existed is
     * started now. Otherwise the item is removed and refreshItem cleared, so later spinner calls
     * defer.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share button
        boolean showShare = shareActionEnabled;

        if (showShare) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                updateRefreshSpinner();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The repeat items need a list. Share prefers the service's now-playing text plus a shareable
     * uri, then the list's current item, then a sentence with the app name. Refresh saves the
     * scroll position and expands the list again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share: {
                String text = "";
                Intent intent;

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        String listenText = getString(R.string.listening_to, title);

                        text = listenText;
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    text = buildTrackText(currentItem);
                }

                // An empty sentence falls back to the listening_to string with the app name.
                if (text.length() == 0) {
                    String appName = AppInfo.getName(this, themeColor);
                    String listenText = getString(R.string.listening_to, appName);

                    text = listenText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
            }
            break;
            case R.id.refresh: {
                savePlaylistState();

                startPlaylistExpand();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;

                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the list position on every pause so refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * False for a null uri or one equal to lastBadUrl; true otherwise.
     */
    private boolean isDifferentFrom(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Receives a fetch result, possibly from a background task's listener. It clears the pending
     * fetch at once, then on the handler's thread closes the progress dialog, stores the text,
     * resets the scroll to the top and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    setTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFrom(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the title gets two line separators and the stream title appended when
     * that is non-empty. The shoutcast section then lists online or offline status, current and
     * unique listeners, peak, maximum and bitrate, one per line. With null or the empty info only
     * the item's title is used. Artist, album and year are always emptied here, so those sections
     * stay hidden; the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;

        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle()
                    : item.title;

            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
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

    /**
     * Runs before each display of a managed dialog. For id 2 it fills the track-info view and
     * hides the heading, divider and text of every empty section. For id 3 it starts the fetch for
     * pendingTrackItem. Streams with a new uri get metadata through StreamInfoTask2, other streams
     * are shown without it, assets are read through an AssetFileDescriptor, and other files go
     * through StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            TextView view;
            View item;

            // Nothing to fill when the flag was cleared or the view was never inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            view = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (view != null) {
                // An empty title shows the track_has_no_title string.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    String defaultTitle = getString(R.string.track_has_no_title);
                    view.setText(defaultTitle);
                } else {
                    view.setText(trackInfoTitle);
                }
            }

            item = trackInfoView.findViewById(R.id.artist_heading);

            View divider = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (item != null) {
                    item.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (view != null) {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (item != null) {
                    item.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            item = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            view = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (item != null) {
                    item.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (view != null) {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (item != null) {
                    item.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            item = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            view = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (item != null) {
                    item.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (view != null) {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (item != null) {
                    item.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            item = trackInfoView.findViewById(R.id.shoutcast_heading);

            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (item != null) {
                    item.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (view != null) {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (item != null) {
                    item.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            item = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            view = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (item != null) {
                    item.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (view != null) {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);

                    // Scroll to the saved position
                    final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it applies after layout has measured the new
                    // description text.
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (item != null) {
                    item.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Id 3 starts the info fetch for the stored item.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                boolean isStream = item.type.isStream();

                if (isStream) {
                    // See if URL has changed
                    boolean different = isDifferentFrom(item.uri);
                    if (different) {
                        // Get metadata
                        pendingTrackItem = item;
                        Radio78963StreamInfoCallback listener = new Radio78963StreamInfoCallback(this, item);
                        pendingTask = new StreamInfoTask2(listener);
                        ((StreamInfoTask2) pendingTask).execute(new String[]{item.uri});
                    } else {
                        // Show info screen without stream metadata
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Radio78963TagInfoListener listener = new Radio78963TagInfoListener(this, item);

                    if (item.isAsset()) {
                        pendingTask = new AssetInfoTask(listener);
                        try {
                            String filename = item.uri;
                            // The asset path is folder/uri when the list has a folder; for example
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3". Otherwise it is
                            // the uri alone.
                            String assetsFolderName = playlist != null ? playlist.folder : null;
                            String assetName = filename;

                            if (assetsFolderName != null && !"".equals(assetsFolderName)) {
                                assetName = assetsFolderName + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetName);

                            ((AssetInfoTask) pendingTask).execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An asset that cannot be opened still closes the progress dialog,
                            // through a posted runnable that shows blank info.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Radio78963BlankTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        pendingTask = new StreamInfoTask(listener);
                        ((StreamInfoTask) pendingTask).execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the error runnable is posted to close the dialog.
                if (handler != null) {
                    // Dismiss dialog
                    handler.post(new Radio78963TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the background with an expandable list, the ad is refreshed. A list left in
     * EXPANDED status is expanded again, and one in SAVED status is loaded again with the same
     * 24-hour maximum age onCreate uses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio78963_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Kick off refresh
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Kick off reload
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and menu state that onCreate reads back under the same keys. The scroll
     * offset is read from the live view only while the dialog shows; otherwise the key is left out
     * and onCreate defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the player type and binds AudioService with the START action unless it is bound or
     * binding. It registers the service, ringtone and playlist receivers on the local broadcast
     * manager unless they are already registered, then syncs the controls. The null checks pair
     * with onStop, which unregisters and nulls each receiver.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Bind to Service
            serviceBinding = true;

            Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null,
                    this, AudioService.class);

            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter receiverFilter =
                    new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");

            receiverFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter =
                    new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");

            receiverFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "net.mivorio.dev260045.app408352.Radio78963.PlaylistManager.broadcast.PLAYLIST_LOADED");

            receiverFilter.addAction("net.mivorio.dev260045.app408352.Radio78963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("net.mivorio.dev260045.app408352.Radio78963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("net.mivorio.dev260045.app408352.Radio78963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("net.mivorio.dev260045.app408352.Radio78963.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart and stops screen-only work. Blinking and the progress chain end, the list is
     * saved unless the manager is already saving or expanding, the sync task is cancelled, the
     * service is unbound and all three receivers are removed. Cached views are dropped so the next
     * start looks them up again, and the spinner collapses.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Skipped while the manager is saving or expanding, since that work ends in a save of its
        // own.
        if (playlistExpandable && !Radio78963_PlaylistManager.isSavingOrExpanding(this)) {
            // Save current playlist just in case it changed
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            LocalBroadcastManager broadcastManager = this.broadcastManager;

            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            LocalBroadcastManager broadcastManager = this.broadcastManager;

            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            LocalBroadcastManager broadcastManager = this.broadcastManager;

            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start finds the views again after a layout change.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Shows the refresh item's expanded action view as a spinner. Without the item it sets
     * startProgressWhenReady, so onCreateOptionsMenu starts the spinner later.
     */
    private void updateRefreshSpinner() {
        boolean showSpinner = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showSpinner = false;
        }

        startProgressWhenReady = showSpinner;
    }

    /**
     * Collapses the spinner if the item exists and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad again into the same container that onCreate used.
        super.onDelayedAdLoad();

        // Reload ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Sends the current list to the manager's SAVE action for Radio78963_playlist.json. The list
     * travels through the static slot set just before the service starts, so that call must come
     * first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78963.PlaylistManager.action.SAVE",
                null, this, Radio78963_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78963_playlist.json");

        // The playlist is handed to the manager through a static field
        Radio78963_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load the JSON list, passing maxAge in milliseconds. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78963.PlaylistManager.action.LOAD",
                null, this, Radio78963_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78963_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Background pass that makes this list's cache records agree with the files on disk and the
     * service's state, returning whether anything changed. It reads the owning screen through the
     * activity field, which must be set before execute. onPostExecute redraws rows when something
     * changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio78963 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            String trackUri;
            AudioItem currentItem;
            int index;
            boolean changed = false;

            // Without a list or a cache service there is nothing to check, and the result is
            // false.
            if (activity.playlist == null ||
                    activity.cacheService == null) {
                if (activity.playlist == null) {
                    return new Boolean(changed);
                }

                AudioCacheService cache = activity.cacheService;
                return new Boolean(changed);
            }

            // With caching disabled no file is looked up, so every cached file counts as missing.
            boolean downloadingEnabled = CacheSettings.isCacheEnabled();
            boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                AudioItem activeItem;
                // The active item is the service's current item only when the service is on this
                // list; otherwise it is AudioItem.empty().
                boolean matched = activity.playlist.isSame(activity.audioService.getPlaylist());

                if (matched) {
                    activeItem = activity.audioService.getCurrentItem();
                } else {
                    activeItem = AudioItem.empty();
                }

                int size = activity.playlist.size();

                // The loop stops early once the task is cancelled.
                for (index = 0; index < size && !isCancelled(); index++) {
                    currentItem = activity.playlist.getItem(index);

                    if (currentItem == null) {
                        continue;
                    }

                    trackUri = currentItem.uri;

                    boolean isActiveItem = currentItem.isSame(activeItem);

                    if (activity.cacheService.isDownloaded(trackUri)) {
                        CacheItem item = activity.cacheService.getItem(trackUri);

                        // Rows marked cached lose that mark when their file is gone.
                        if (item.cached) {
                            boolean fileExists = false;

                            if (downloadingEnabled && activity.cacheService != null) {
                                if (item.fileName != null && item.fileName.length() > 0) {
                                    String filePath = activity.cacheService.getCachePath(item.fileName);

                                    fileExists = new File(filePath).exists();
                                }
                            }

                            if (!fileExists) {
                                // If file no longer exists, mark as removed
                                activity.cacheService.setItemFlag(trackUri, false);

                                changed = true;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = false;

                            if (downloadingEnabled && activity.cacheService != null) {
                                if (item.fileName != null && item.fileName.length() > 0) {
                                    String filePath = activity.cacheService.getCachePath(item.fileName);

                                    fileExists = new File(filePath).exists();
                                }
                            }

                            if (fileExists) {
                                // If file still exists, flag it
                                activity.cacheService.setItemFlag(trackUri, true);
                            } else {
                                // If file no longer exists, set state to none
                                activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }

                        CacheItem.CacheState status = item.state;

                        // Queued rows are downloaded when auto-download is on and the item is
                        // downloadable and not a stream. Rows marked playing or streaming that are
                        // not the service's current item become STOPPED.
                        if (queuingEnabled && status == CacheItem.CacheState.QUEUED) {
                            // Queue if enabled
                            if (currentItem.isDownloadable() && !currentItem.type.isStream()) {
                                activity.cacheService.downloadFile(currentItem.uri);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            // If current item is different, set state to stopped
                            if (!matched || !isActiveItem) {
                                activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }
                    }

                    // The active row gets STREAMING, PLAYING or PAUSED from the service; any other
                    // service state leaves it unchanged.
                    if (matched && isActiveItem) {
                        // Set state of current track if current item and active item are the same
                        CacheItem.CacheState status;

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                status = CacheItem.CacheState.STREAMING;
                            } else {
                                status = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            status = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        activity.cacheService.setItemStatus(trackUri, status);

                        changed = true;
                    }
                }
            } else {
                // Same as above code, but doesn't perform active item checks
                int size = activity.playlist.size();

                // Without a service there is no active row, so only the file checks run. A cached
                // row whose file exists, and a row that is neither cached nor DOWNLOADED, are
                // skipped without counting as a change.
                for (index = 0; index < size && !isCancelled(); index++) {
                    currentItem = activity.playlist.getItem(index);

                    if (currentItem == null) {
                        continue;
                    }

                    trackUri = currentItem.uri;

                    if (activity.cacheService.isDownloaded(trackUri)) {
                        CacheItem item = activity.cacheService.getItem(trackUri);

                        boolean fileExists = false;

                        if (item.cached) {
                            fileExists = false;

                            if (downloadingEnabled && activity.cacheService != null) {
                                if (item.fileName != null && item.fileName.length() > 0) {
                                    String filePath = activity.cacheService.getCachePath(item.fileName);

                                    fileExists = new File(filePath).exists();
                                }
                            }

                            if (fileExists) {
                                continue;
                            } else {
                                // If file no longer exists, mark as removed
                                activity.cacheService.setItemFlag(trackUri, false);
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            fileExists = false;

                            if (downloadingEnabled && activity.cacheService != null) {
                                if (item.fileName != null && item.fileName.length() > 0) {
                                    String filePath = activity.cacheService.getCachePath(item.fileName);

                                    fileExists = new File(filePath).exists();
                                }
                            }

                            if (fileExists) {
                                // If file still exists, flag it
                                activity.cacheService.setItemFlag(trackUri, true);
                            } else {
                                // If file no longer exists, set state to none
                                activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }

                        changed = true;
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed;
            RecyclerView.Adapter adapter;

            changed = (Boolean) result;

            // Skipped after a cancel, or when nothing changed, or when the list view is gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
