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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the control buttons and as the adapter's item click and context
 * menu listener, so every row tap and long press lands in this activity.
 */
public class Radio78993 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet set; onCreate replaces it with AppInfo.getId, and the share paths pass it
     * to AppInfo.getName for the fallback text.
     */
    int accentColor = -1;      // determined at runtime
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /* Control button colors */
    private int toolbarColor;
    /**
     * Starting tint for the control icons and texts; applyThemeColors keeps this value when it
     * gets -1 and the toolbar theme attribute resolves to 0.
     */
    private int themeColor = -0x20000001;
    private int themeAccentColor = -0x20000001;

    /**
     * Dialog ids for the managed showDialog API: the GET_TRACK_INFO progress dialog runs while a
     * fetch task works, and showTrackInfo then removes it and shows TRACK_INFO with the results.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Hold the requested sound type (1 ringtone, 2 notification, 3 alarm) and the playlist
     * position across the asynchronous permission and settings round trips; -1 in both means
     * nothing is pending, and every path that ends the flow resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackType = -1;
    /**
     * Read from PodcastPreferences in each onStart; the intents sent to the service in this class
     * carry the fixed value 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode and setShuffleMode, so quick repeated taps replace the
     * text of the visible toast instead of queuing new ones.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen; it can be replaced by the service's own instance in
     * onServiceConnected or by the manager's playlist in PlaylistManagerReceiver, so do not cache
     * references to it.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceStarting
     * blocks a second bindService while a bind is still pending, and onStop clears both so the
     * next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Set only by onCreateOptionsMenu when the refresh item is kept; the spinner methods act on it
     * and do nothing while it is null.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Gate the ringtone, notification and alarm entries of the row context menu and their
     * handlers; with these starting values only the track info and share entries are added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * Set when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner then, and the value survives recreation through instance state.
     */
    private boolean progressWhenReady;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Flipped on each blink tick so the paused time alternates between hidden and shown.
     */
    private boolean blinkVisible = false;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved in
     * instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    private int displayRotation = -1;
    private boolean cacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    private CacheLoader cacheLoader;
    private final Handler handler = new Handler();
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; the first of
     * onServiceConnected or updateAdapter that can act on it consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists
     * and is saved across recreation.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * When true at service connection or adapter update, track 0 is played under the same
     * stopped-or-paused rule as autoPlayTrack; onCreate starts it as false.
     */
    private boolean pendingRefresh;

    /* Details shown in the track info dialog */
    boolean showingTrackInfo;
    /**
     * URI of a live stream whose status page is not fetched again; isNewHtml compares against it,
     * and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Texts for the track info dialog, written by setTrackInfo, read by onPrepareDialog and
     * carried across recreation through instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value is saved so a recreated activity knows a
     * fetch was in progress, and onPrepareDialog starts the task for it.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask currentTask;
    /**
     * Vertical scroll of the track info dialog, read from its scroll view on save and applied
     * again after the description is laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /* Cache sync */
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the share text for one item: the title with artist, album and year in parentheses,
     * plus the URI for shareable items, all placed into the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                result = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the present parts are joined with ", ", so no empty slots appear; with
                // title "T", no artist, album "B" and year "2001" the text becomes "T (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String fmt = title + " (";

                    if (hasArtist) {
                        fmt += artist;
                        if (hasAlbum) {
                            fmt += ", " + album;
                        }
                        if (hasYear) {
                            fmt += ", " + year;
                        }
                    } else if (hasAlbum) {
                        fmt += album;
                        if (hasYear) {
                            fmt += ", " + year;
                        }
                    } else if (hasYear) {
                        fmt += year;
                    }

                    fmt += ")";

                    result = fmt;
                }

                // A shareable item also gets its URI appended after a space, for example "T (B,
                // 2001) " followed by the URI.
                if (item.isShareable()) {
                    String podcastTitle = item.uri;

                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += podcastTitle;
                }
            } else {
                // Untitled items fall back to their URI; when both are empty the result stays ""
                // and only the format string's own text remains.
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // The result is always passed through the listening_to resource, even when it is empty.
        return getString(R.string.listening_to, result);
    }

    /**
     * Completes the bind started in onStart or playTrack: stores the service, refreshes the
     * controls and makes the service and the list share one playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service exposes itself through ServiceBinder.reference; get() may give null,
            // which is why the steps below check audioService again.
            Radio78993.this.audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            Radio78993.this.serviceBound = true;
            // The return value of this constant switch is not used.
            isTimeEnabled();
            updatePlaybackUi();

            // A service already paused on this playlist gets the blinking time back at once,
            // because no Paused broadcast will arrive for a state it was in before this bind.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty playlist that isSame as ours, its
                // instance replaces ours so the list and the player share current index and state;
                // a non-empty but different playlist is left in place.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    /* Check if audio player is using this playlist */
                    if (playlist.isSame(audioPlaylist)) {
                        /* Use the audio player's playlist in the list view too */
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setDebug(isDebugEnabled());
                        isDebugEnabled();

                        // The adapter may not exist yet, when the playlist is still loading;
                        // updateAdapter will hand it the playlist later.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    /* Set playlist to use by audio player */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setDebug(isDebugEnabled());
                }
                isDebugEnabled();

                // The launch track plays only when the service is stopped, or paused on another
                // playlist; ongoing playback of this playlist is never interrupted. The value is
                // consumed either way and the early return skips the pendingRefresh step.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                    return;
                }

                // Same rule without the stopped or paused check: a pending refresh starts track 0
                // and is then cleared.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding for the download cache service; on connect it selects and loads the cache files, and
     * its presence lets the context menu call it directly instead of sending intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio78993_cache.dat");
            isDebugEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound and cacheLoader leaves audioCacheService itself set.
            cacheBound = false;
            cacheLoader = null;
            isDebugEnabled();
        }
    };

    /**
     * Blink tick: with blinkVisible starting false, the first tick hides the time and the next
     * shows it. Callers that stop the timer set the view VISIBLE themselves because the last tick
     * may have left it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView v = currentTimeView;
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                v.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;

    /**
     * Once-per-second progress update; it reposts itself only while the service reports playing,
     * so pausing or stopping ends the chain without explicit removal.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    // A position of -1 means none is known; the bar still gets -1 while the text
                    // shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The chain is posted on the seek bar when one exists, otherwise on the
                        // time view, and onStop removes callbacks only from the time view.
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    isTimeEnabled();
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Fixed feature switches: seeking off, time display on, now playing text on, debug off;
     * setDebug receives the false from isDebugEnabled and most other calls ignore the result.
     */
    private static boolean isSeekingEnabled() {
        return false;
    }

    private static boolean isTimeEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78993_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the class names from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gives "radio_event"; the callers in this class ignore the value.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist isSame as
     * ours; receivers and control updates use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (playlist.isSame(audioServicePlaylist)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Redraws title, time and buttons from the service's live state; does nothing unless the
     * service is playing this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            /* Show track title, time and controls */
            if (audioService.isActive()) {
                // The title is fetched only when trackTitleView is null; playTrack and onStop null
                // it so the next call here refreshes the text.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first keeps at most one pending progress chain; without it each
                        // call would add a ticker and the time would update several times per
                        // second.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands our playlist to the service and starts from the playlist's current index,
            // or 0 without a playlist; the service resolves the track from the TRACK_INDEX extra.
            if (id == R.id.play) {
                if (audioService != null) {
                    /* Assign playlist to be played */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    /* Start the player */
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this playlist is playing the service moves to the previous track;
                // otherwise only the highlighted selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        /* Move selection up one track */
                        playlist.previous();

                        RecyclerView listView = recyclerView;
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: service command while playing this playlist, local
                // selection move with MANUAL advance mode otherwise.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        /* Move selection down one track */
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView listView = recyclerView;
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode next;

                // The toggle reads the stored default mode, not the playlist's field: SEQUENTIAL
                // becomes SHUFFLE and any other value becomes SEQUENTIAL.
                if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    next = Playlist.ShuffleMode.SHUFFLE;
                    String toast = getString(R.string.audio_shuffle_is_on);

                    setShuffleMode(next, toast);
                } else {
                    next = Playlist.ShuffleMode.SEQUENTIAL;
                    String toast = getString(R.string.audio_shuffle_is_off);

                    setShuffleMode(next, toast);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode next;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist the mode counts as OFF,
                // so the first tap selects ONE_TRACK and setRepeatMode still reaches the service
                // and preferences.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        next = Playlist.RepeatMode.ONE_TRACK;
                        String toast = getString(R.string.repeating_current_song);

                        setRepeatMode(next, toast);
                        break;

                    case ONE_TRACK:
                        next = Playlist.RepeatMode.ALL_TRACKS;
                        toast = getString(R.string.repeating_all_songs);

                        setRepeatMode(next, toast);
                        break;

                    case ALL_TRACKS:
                        next = Playlist.RepeatMode.OFF;
                        toast = getString(R.string.repeat_is_off);

                        setRepeatMode(next, toast);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Finds the time view on first use and keeps it; without the view the text is dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup so saved state and the Stopped handling see the
     * latest title even when the view is missing.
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
     * Negative indexes are ignored; any other index goes to playTrack, which leaves the service
     * alone when the adapter has no item there.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Binds the audio service once per start and registers the local receivers; onStop reverses
     * both.
     */
    @Override
    protected void onStart() {
        super.onStart();

        /* Use preferred player type */
        playerType = PodcastPreferences.getPlayerType(this);

        /* Start the player service and bind it to a connection object */
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // BIND_AUTO_CREATE creates the service when needed; the setup continues in
            // serviceConnection once the bind completes.
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        /* Register broadcast receivers */
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");

            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the results of SetRingtoneService started by setAsSound.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for the manager's load, expand, save and error outcomes for this activity's
        // playlist.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78993.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78993.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On a first start the bind has not completed and this does nothing; on later starts
        // audioService is still set from the earlier bind, so the controls are redrawn at once.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The scroll position and current track are written while pausing so updateAdapter can
        // restore them after recreation.
        super.onPause();

        /* Save playlist state */
        savePlaylistState();

        /* Reset flags */
        configChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves an expandable playlist, cancels background sync, drops the service bind and receivers,
     * and resets the blink and cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager reports a save or expansion in progress, so two
        // writes of the playlist file do not overlap.
        if (playlistExpandable) {
            if (!Radio78993_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again instead of waiting for a
        // connection that will not come.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // The time is forced visible because a stopped blink may have left it hidden; the cached
        // title and seek bar views are dropped so later calls look them up again.
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels the running info fetch and drops the service reference.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one used when requestWriteSettingsPermission opens the system settings
        // screen. If writing is now allowed, the pending request resumes in
        // requestSoundPermission, which still checks storage permission; otherwise the pending
        // values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackType != -1) {
                    requestSoundPermission(pendingPermissionRequest, pendingTrackType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a system sound: ensures storage write permission, then maps the type
     * to a RingtoneManager constant, 1 to ringtone (1), 2 to notification (2) and 3 to alarm (4),
     * for setAsSound.
     */
    private void requestSoundPermission(int type, int pos) {
        pendingPermissionRequest = type;
        pendingTrackType = pos;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog explains first; its
            // OK requests the permission with the pending type as request code, so
            // onRequestPermissionsResult can tell which sound was asked for.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio78993.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            // Cancel and any other button end the flow by clearing the pending
                            // values.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }

            // Without a rationale the permission is requested at once; the result comes back in
            // onRequestPermissionsResult with type as the request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        switch (type) {
            case 1:
                setAsSound(pos, 1);
                break;

            case 2:
                setAsSound(pos, 2);
                break;

            case 3:
                setAsSound(pos, 4);
                break;

            default:
                break;
        }

        // Reached only when permission was already granted, after setAsSound has been started.
        pendingPermissionRequest = -1;
        pendingTrackType = -1;
    }

    /**
     * First step when system settings are not writable: a confirm dialog sends the user to this
     * package's ACTION_MANAGE_WRITE_SETTINGS screen, and the answer returns in onActivityResult
     * with code 50.
     */
    private void requestWriteSettingsPermission(final int type, final int pos) {
        pendingPermissionRequest = type;
        pendingTrackType = pos;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:net.mivorio.dev260045.app408352");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from requestSoundPermission; on grant the same
     * mapping as there applies (3 to alarm type 4), using the stored position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackType, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackType, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackType, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending values are cleared after every result, including codes handed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackType = -1;
    }

    /**
     * Saves the track info dialog state and the refresh and spinner flags that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing and its view exists;
        // otherwise the key is absent and onCreate uses 0.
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the controls, list and restored dialog state, then gets the playlist: built at once
     * for fixed track lists, or loaded or expanded by the manager service for expandable ones.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78993_activity_title);

        /* Inflate the playback controls */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        /* Connect buttons to activity */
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

        {
            // setHasFixedSize tells RecyclerView that content changes do not alter its own size,
            // so adapter refreshes skip a full relayout.
            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
        }

        if (accentColor == -1) {
            accentColor = AppInfo.getId(this);
        }

        /* Set when the track info dialog was showing or being loaded */
        boolean restoredInstanceState;

        // restoredInstanceState ends up true when the track info dialog was showing or a fetch was
        // in progress; it then selects a maximum age of 0 for the playlist load.
        if (savedInstanceState != null) {
            /*
             * Restore any visible dialogs
             */
            restoredInstanceState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredInstanceState;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfo != null) {
                restoredInstanceState = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredInstanceState = false;
        }

        {
            final Intent launch = getIntent();

            if (launch != null) {
                // The launch intent may name a track to play once the service and playlist are
                // ready; -1 means none.
                autoPlayTrack = launch.getIntExtra("AutoPlayTrack", -1);
                launch.getBooleanExtra("fromNotification", false);
            }
        }

        pendingRefresh = false;

        // When the manager is already busy, no new load is started; on a fresh create the
        // expandable flags are computed here, while recreation keeps the restored ones, and the
        // spinner reflects an expansion in progress.
        if (Radio78993_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78993_track_types, R.array.Radio78993_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio78993_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78993_track_types, R.array.Radio78993_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Playlist loads use 86400000 ms, that is 24 hours, as maximum age; a restored or
                // showing dialog gives 0 instead.
                long maxAgeMillis = (!showingTrackInfo && !restoredInstanceState) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Fixed playlists are built synchronously from the resource arrays with automatic
                // expansion, the stored shuffle mode and repeat off, and bound to the adapter
                // right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio78993/radio_playlist_408352_260045_78993";

                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio78993_track_files,
                        R.array.Radio78993_track_titles, R.array.Radio78993_track_descriptions,
                        R.array.Radio78993_track_types);

                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getDefaultPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = getClass().getName();

                playlist = tracks.build();

                updateAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        {
            Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            if (defaultDisplay != null) {
                displayRotation = defaultDisplay.getRotation();
            }
        }

        // -1 makes applyThemeColors take its color from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's preferences; updateAdapter reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully visible. That
            // case is stored as position 0.
            if (currentTrack == RecyclerView.NO_POSITION) {
                currentTrack = 0;
            }
            // getPreferences is scoped to this activity, unlike the named
            // file used for repeat and shuffle modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentTrack);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // may be destroyed.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below Android M (API 23) there is no runtime settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Missing telephony service counts as a phone; only PHONE_TYPE_NONE makes it false, which
     * blocks ringtone entries and ringtone setting.
     */
    private boolean isPhone() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Menu item ids carry the row position and group ids carry the action (6 track info, 1 to 4
     * for ringtone, notification, alarm, share), which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist currentPlaylist = playlist;

        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.get(position);

            if (item != null) {
                String title = item.title;

                menu.setHeaderTitle(title);
                // The track info entry is added only when the row has an item; a null item just
                // gets the generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhone()) {
                menu.add(Menu.NONE + 1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(Menu.NONE + 2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(Menu.NONE + 3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(Menu.NONE + 4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 falls through to the
        // superclass.
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for it.
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.get(position);
                        if (selected != null) {
                            selected.type.isLiveStream();

                            gettingTrackInfo = selected;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Group 1 is ringtone: settings write access is checked first, then storage
                // permission; both paths hand type 1 and the position along.
                case Menu.NONE + 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;

                case Menu.NONE + 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;

                case Menu.NONE + 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;

                // Builds share text for the chosen row and opens the system chooser; a missing
                // item or playlist shows a toast and no intent is started.
                case Menu.NONE + 4: {
                    if (shareAllowed) {
                        Intent intent = null;

                        if (this.playlist != null) {
                            AudioItem item1 = this.playlist.get(position);

                            if (item1 != null) {
                                String fmt = buildNowPlayingText(item1);

                                if (fmt.length() == 0) {
                                    fmt = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, fmt);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }

                // Download then play: a PendingIntent is prepared that plays this position from
                // this playlist when the download completes, including a PendingIntent that
                // reloads the saved playlist file first.
                case 11: {
                    /* Download and play */
                    if (this.playlist != null) {
                        AudioItem mediaItem = this.playlist.get(position);

                        if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                            /*
                             * Get a notification id to use and create an intent to play the track
                             * when the download is complete.
                             */
                            int notificationId = IdGenerator.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String showTitle = mediaItem.title;
                            Intent playbackIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playbackIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                            playbackIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playbackIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playbackIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio78993_PlaylistManager.getActionPrefix());
                            if (showTitle != null && !showTitle.isEmpty()) {
                                playbackIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", showTitle);
                            }

                            Intent loadIntent = Radio78993_PlaylistManager.createLoadIntent(this, "Radio78993_playlist.json");
                            int loadNotificationId = IdGenerator.next();
                            playbackIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, loadNotificationId, loadIntent, 0));

                            PendingIntent playbackPendingIntent = PendingIntent.getService(this, notificationId, playbackIntent, 0);

                            if (playbackPendingIntent != null) {
                                /* Use cache service if it is available */
                                if (audioCacheService != null) {
                                    audioCacheService.download(mediaItem.uri, false, true, playbackPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", mediaItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", playbackPendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    // Reports the item as handled even when the item was not downloadable.
                    return true;
                }

                // Download without playback, by direct call when the cache service is bound and by
                // DOWNLOAD intent with AUTOPLAY false otherwise.
                case 12: {
                    /* Download */
                    if (this.playlist != null) {
                        AudioItem mediaItem = this.playlist.get(position);

                        if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                            /* Use cache service if it is available */
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(mediaItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", mediaItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }

                // Cancelling needs the bound cache service; there is no intent route for it.
                case 13: {
                    /* Cancel download */
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem mediaItem = this.playlist.get(position);

                        if (mediaItem != null) {
                            audioCacheService.cancelDownload(mediaItem.uri);
                        }
                    }
                    return true;
                }

                case 14:
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only when the service plays this playlist and the row is its
                // current track; otherwise the break leads to the shared return true.
                case 16: {
                    /* Pause play */
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setDebug(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }

                case 17: {
                    /* Stop play */
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setDebug(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }

                // Restart rewinds the service when the row is the current track of this playlist
                // and also clears saved cache progress; for any other row only the cache progress
                // is set to 0, which needs the cache service.
                case 18: {
                    /* Restart playing */
                    if (audioService != null && playlist != null) {
                        boolean restarted = false;

                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setDebug(false);

                            /* Restart playback */
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            restarted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            restarted = true;
                        }

                        if (restarted) {
                            /* Refresh the "currently playing" indicator */
                            RecyclerView listView = recyclerView;
                            RecyclerView.Adapter adapter = listView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Delete removes the cached download, directly or through a DELETE intent.
                case 19: {
                    /* Delete */
                    if (this.playlist != null) {
                        AudioItem mediaItem = this.playlist.get(position);

                        if (mediaItem != null) {
                            /* Use cache service if it is available */
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(mediaItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", mediaItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // Reached by every case that breaks, so those groups report handled even when their
            // condition failed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Keeps share as an always-visible action and the refresh item only for expandable playlists,
     * then starts a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for while refreshMenuItem was still null is started now that the
            // item exists.
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the two managed dialogs; the info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save does not
                                // record the dialog as showing.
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

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request builds a fresh one; with no running task nothing is done.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            gettingTrackInfo = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog from the stored texts before each show, and for the progress dialog
     * starts the fetch that will call showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            boolean attemptRestoreScroll = false;

            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only for non-empty text and
                // hidden otherwise, so empty fields leave no gaps.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Scroll is restored only when a description is shown, as it is the part
                        // that makes the dialog scroll.
                        attemptRestoreScroll = true;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }

            if (attemptRestoreScroll) {
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posting waits for layout; scrolling before the content is measured would be
                    // clamped to 0.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            AudioItem trackItem = gettingTrackInfo;

            if (trackItem != null) {
                // Live streams fetch their status page with StreamInfoTask2 unless the URI equals
                // lastBadHtml, in which case the dialog opens with TrackInfo2.empty() and no
                // network fetch.
                if (trackItem.type.isLiveStream()) {
                    /*
                     * Live stream metadata is fetched from the stream's status page
                     * unless it is the same page that gave no information last time.
                     */
                    if (isNewHtml(trackItem.uri)) {
                        gettingTrackInfo = trackItem;
                        Radio78993StreamInfoCallback callback = new Radio78993StreamInfoCallback(this, trackItem);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        currentTask = task;
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }

                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }

                gettingTrackInfo = trackItem;
                Radio78993TagInfoListener callback = new Radio78993TagInfoListener(this, trackItem);

                // Asset tracks are opened from the app's assets, prefixed with the playlist folder
                // when it is non-empty, for example folder "f" and file "a.mp3" give "f/a.mp3".
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;

                    // Asset type
                    try {
                        String filename;
                        String trackFilename = trackItem.uri;
                        String root = playlist != null ? playlist.folder : null;

                        if (root != null && !"".equals(root)) {
                            filename = root + "/" + trackFilename;
                        } else {
                            filename = trackFilename;
                        }

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        gettingTrackInfo = null;

                        if (handler != null) {
                            handler.post(new Radio78993BlankTrackInfoRunnable(this, trackItem));
                        }
                        return;
                    }
                }

                // URL type
                StreamInfoTask task = new StreamInfoTask(callback);
                currentTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }

            // With no item to fetch, an error runnable is posted instead.
            if (handler != null) {
                handler.post(new Radio78993TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Handles the options menu; items not marked handled go to the superclass, whose answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                savePlaylistState();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                /* Get text of now playing */
                String fmt = "";

                // Share prefers the service's live now-playing text, skipping the no_track text,
                // and adds the URI of a shareable current item; otherwise it builds text from the
                // playlist's current item.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            fmt = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (fmt.length() > 0) {
                            fmt += " ";
                        }
                        fmt += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrent();
                    fmt = buildNowPlayingText(item2);
                }

                // With nothing to share the text names the app through AppInfo.getName.
                if (fmt.length() == 0) {
                    fmt = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, fmt);
                startActivity(intent);

                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the superclass also sees them and its
            // result decides the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows pause while playing and play otherwise, only one at a time; the stop button is not
     * touched.
     */
    private void updateControls(boolean status) {
        /* Only show as playing when this playlist is the one being played */
        status = status && isPlayingThisPlaylist();

        /* Show/hide "play" button */
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(status ? View.GONE : View.VISIBLE);
        }

        /* Show/hide "pause" button */
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(status ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * On return to an expandable playlist, a stored EXPANDED status starts a new expansion and
     * SAVED reloads with a 24 hour maximum age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        /* Start new expansion if required */
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio78993_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Starts an asynchronous expansion in the manager service: a playlist built with the current
     * modes is set as the manager's current one, then the EXPAND intent passes the resource array
     * ids and file name and asks for a save afterwards. The result arrives as a PLAYLIST_EXPANDED
     * or ERROR broadcast.
     */
    private void refreshPlaylist() {
        /* Launch the expander asynchronously by starting the service with an intent */
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78993.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio78993_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio78993/radio_playlist_408352_260045_78993";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = getClass().getName();

        Radio78993_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78993_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78993_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78993_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78993_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78993_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        startRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than maxAgeMillis;
     * success comes back as PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78993.PlaylistManager.action.LOAD",
                null, this, Radio78993_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78993_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static current playlist, so it must be set
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78993.PlaylistManager.action.SAVE",
                null, this, Radio78993_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78993_playlist.json");

        Radio78993_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Applies the mode to the service and this playlist, saves it under REPEAT_MODE and shows the
     * toast only when text is given; menu selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toast) {
        /* Tell the audio service to change the mode */
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        /* Change the playlist */
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        /* Remember the mode */
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        /* Show toast if it was requested */
        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the mode on both our playlist and the service's, which may be different objects, then
     * saves it under PLAYLIST_MODE, the key getDefaultPlaylistMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toast) {
        /* Set the mode on this playlist and on the one used by the audio service */
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        /* Remember the mode */
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        /* Show toast if it was requested */
        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bkgColor, int textColorChoice) {
        // -1 means no background color; the controls bar is tinted only for a real color.
        if (bkgColor != -1) {
            toolbarColor = bkgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColorChoice);
    }

    /**
     * Chooses the control tint, from the toolbar theme when -1 is passed, otherwise the given
     * color, and applies it to the play, pause and stop icons and both texts.
     */
    private void applyThemeColors(int textColorChoice) {
        if (textColorChoice == -1) {
            int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                textColorChoice = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, theme));
                themeColor = textColorChoice;
            }
        } else {
            themeColor = textColorChoice;
        }

        // The accent starts equal to the tint and is derived from the toolbar colors when the
        // theme attribute resolves.
        themeAccentColor = themeColor;

        final int attributeDefault = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

        if (attributeDefault != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getToolbarColors(this, attributeDefault), themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Order of precedence: stored PLAYLIST_MODE, then this playlist's mode, then the service's,
     * then SEQUENTIAL; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                /* Get shuffle mode from playlist */
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                /* Get shuffle mode from playback service */
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Named file shared across instances for the mode settings, separate from the per-activity
     * getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use or hands the current playlist to the existing one, restores
     * the saved scroll row, and runs a pending autoplay or refresh when the service is there.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            /* Set a list adapter for the list view */
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio78993);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        /* Set position in list view to last used */
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playNewTrack;

            // && binds tighter than ||, so a track plays when the service is stopped, or paused on
            // another playlist; paused on this playlist plays nothing.
            if (autoPlayTrack >= 0) {
                playNewTrack = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playNewTrack) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without an autoplay or pending refresh the method returns here and leaves
                // pendingRefresh unchanged.
                if (!pendingRefresh) {
                    return;
                }

                playNewTrack = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playNewTrack) {
                    playTrack(0);
                }
            }

            pendingRefresh = false;
        }
    }

    /**
     * The same listener serves both buttons; its which argument tells them apart.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Selects the position, then plays it through the service when the adapter has an item there;
     * without a bound service it binds using the same play intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        /* Start the player */
        if (item != null && audioService != null) {
            /* Set playlist to use by audio player */
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setDebug(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);

            startService(intent);

            /* Assume we have not yet received PLAYING intent */
            trackTitleView = null;

            // When not yet bound, the UI update is left to onServiceConnected, which calls
            // updatePlaybackUi.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Hands the track to SetRingtoneService as ringtone, notification or alarm sound; it needs
     * mounted external storage, refuses live streams and refuses ringtones on devices without
     * phone service, each with a toast.
     */
    private void setAsSound(int pos, int type) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist currentPlaylist = playlist;
            AudioItem item = null;

            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(pos)) {
                    item = currentPlaylist.get(pos);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        /* Can't set ringtone, alarm, or notification sound to live stream */
                        String typeName = ringtoneTypeName(type);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // type 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds are
                    // still allowed without phone service.
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;    // not on phone, so ringtones are not possible
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String typeName = ringtoneTypeName(type);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only 1, 2 or 4.
     */
    private String ringtoneTypeName(int type) {
        String result;

        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
        }

        return result;
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise progressWhenReady records
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean ready = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            ready = true;
        }

        progressWhenReady = !ready;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Ends a fetch: task and item are cleared at once, and the dialog swap is posted through
     * handler, which belongs to the thread that built the activity, so task callbacks can call
     * this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, info);
                    // The scroll is reset because the new contents have not been scrolled yet.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog texts from fetched info; artist, album and year are cleared here, so only
     * title, stream status and description can appear.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;

        // The empty result is recognized by identity with TrackInfo2.empty(), and shows only the
        // title and description.
        if (info != null && info != TrackInfo2.empty()) {
            String property = System.getProperty("line.separator");

            // A current song is added under the title after a blank line, for example "Station",
            // separator, separator, "Song"; without one the title stays alone.
            trackInfoTitle = info.getCurrentSong().length() > 0
                    ? item.title + property + property + info.getCurrentSong() : item.title;

            // Status lines joined by the line separator: online when status is non-zero, current
            // and unique listeners, peak, maximum and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; null counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name and a file present at the service's
     * cache path.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /* Keeps the new playlist's current track and state in line with the audio service */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs after playlist has already been set to newPlaylist by the receiver, so the equals
        // check compares the service's playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        // An unrelated service playlist stops the sync here, and the service keeps
                        // playing it.
                        return;
                    }

                    // The service's index is reused when its item matches the service's current
                    // item; otherwise the new playlist is searched by item, then by URI. Example:
                    // if the current URI sits at row 4 of the new list, row 4 becomes current.
                    int listIndex = servicePlaylist.getCurrentIndex();

                    if (listIndex == -1 || !AudioItem.areSame(servicePlaylist.get(listIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            listIndex = newPlaylist.indexOf(audioItem);

                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }

                // The new playlist takes over the service's playback state so rows draw the right
                // playing indicator.
                newPlaylist.playerState = audioService.getState();
            }

            /* Assign playlist to audio service so it can be played even if it is STOPPED */
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback, returning true when anything changed so onPostExecute redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio78993 activity;

        @Override
        protected final Object doInBackground(Object[] object) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean phoneActive = CacheSettings.isCacheEnabled();
                boolean dataActive = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty(), and the playback-state block below does not run.
                    AudioItem audioItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    int i = 0;

                    // The loop checks isCancelled on every item, so cancelling in onStop stops it
                    // between items.
                    while (i < size && !isCancelled()) {
                        AudioItem item = activity.playlist.get(i);

                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSame(audioItem);

                            if (activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

                                // The cached flag stays only while caching is enabled and the file
                                // exists; a DOWNLOADED item without the flag is flagged if its
                                // file exists and reset to NONE if not.
                                if (cacheItem.cached) {
                                    /* File is marked as cached */
                                    if (!(phoneActive && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (phoneActive && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                /* Check download queue if data state is active */
                                CacheItem.CacheState status = cacheItem.state;

                                // With auto download on, QUEUED items start downloading; PLAYING
                                // or STREAMING records for anything but the current playing item
                                // become STOPPED.
                                if (dataActive && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (playing && isCurrent) {
                                /*
                                 * Update track state
                                 */
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }

                        i++;
                    }
                } else {
                    /*
                     * Do a simpler task if the audio service is not running
                     */
                    int size = activity.playlist.size();
                    int i = 0;

                    while (i < size && !isCancelled()) {
                        AudioItem item = activity.playlist.get(i);

                        if (item != null) {
                            String path = item.uri;

                            if (activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

                                if (cacheItem.cached) {
                                    /* File is marked as cached */
                                    if (!(phoneActive && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (phoneActive && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }

                        i++;
                    }
                }
            } else {
                if (activity.playlist != null) {   // audio cache service is null
                    AudioCacheService audioCacheService1 = activity.audioCacheService;
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean cacheModified = (Boolean) result;

            if (!isCancelled() && cacheModified && activity.recyclerView != null) {
                RecyclerView listView = activity.recyclerView;
                RecyclerView.Adapter adapter = listView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the SetRingtoneService outcome broadcasts; neither branch changes the screen.
     */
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
     * Applies the manager's results: a loaded or expanded playlist replaces the current one with
     * the old repeat mode and default shuffle mode, a failed load starts an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playNewDownload = false;

            if ("net.mivorio.dev260045.app408352.Radio78993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service gets the new
                // one when it has none or is holding the old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    playNewDownload = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist otherPlaylist = Radio78993_PlaylistManager.getCurrentPlaylist();

                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    // Each loaded playlist keeps the current repeat mode and has shuffle set to the
                    // default mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // A loaded playlist is saved again here; expanded playlists are not, since
                    // refreshPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    if (playNewDownload) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    /* Get the state that may have been missed while this activity wasn't running */
                    isSeekingEnabled();
                    isTimeEnabled();
                    // Catches up on playback state that may have changed while the activity was
                    // not receiving broadcasts, including restarting the blink for a pause.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                    isDebugEnabled();
                }
            } else if ("net.mivorio.dev260045.app408352.Radio78993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();    // load failed
            } else if ("net.mivorio.dev260045.app408352.Radio78993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                /* Assign new playlist to list view and apply current playlist modes */
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    playNewDownload = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist otherPlaylist = Radio78993_PlaylistManager.getCurrentPlaylist();

                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (playNewDownload) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isDebugEnabled();
                }
                // The spinner stops whether or not a playlist was available.
                stopRefreshSpinner();
            } else if ("net.mivorio.dev260045.app408352.Radio78993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app408352.Radio78993.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
                    // other non-null text.
                    status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        default:
                            // do nothing
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                            // do nothing
                            break;

                        case ERROR_LOADING:
                            // do nothing
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isDebugEnabled();
        }
    }

    /**
     * Updates the controls from the service's broadcasts; every broadcast is ignored unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);

                // STATE must name a PlaybackState constant; valueOf throws for a null or unknown
                // name.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    // Preparing already shows pause, stops the blink and resets the time, so the
                    // controls react before sound starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    // Stopped resets bar and time, shows play, stops the blink and blanks the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updateControls(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws from the service, which also restarts the once-per-second
                    // progress chain.
                    case Playing: {
                        isSeekingEnabled();
                        isTimeEnabled();
                        updatePlaybackUi();
                        updateControls(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // Paused shows play and starts the blink; the progress chain ends by itself
                    // because the service no longer reports playing.
                    case Paused:
                        updateControls(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the service.
                RecyclerView listView = recyclerView;
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when absent.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    isTimeEnabled();
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; a non-empty text is blanked when the service is
                // stopped and a title other than no_track is shown.
                if (trackTitle != null && trackTitle.length() != 0) {
                    /* See if the audio service has been stopped */
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }

                setTrackTitle(trackTitle);
            } else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
                /*
                 * The current track is shown as part of the PLAYING state change
                 * broadcast. No need to do it here.
                 */
            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");

                // Error messages take the place of the track title.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
}
