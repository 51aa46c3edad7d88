/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService through start-service
 * intents for play, pause, stop, previous and next. The playlist is either built at once from
 * resource arrays or obtained from Radio152741_PlaylistManager, which loads, expands and saves a
 * JSON file and reports back by local broadcast; PlaylistManagerReceiver then replaces the
 * playlist field and passes it on to the service. AudioServiceReceiver copies service state,
 * position, now-playing text and errors into the buttons, seek bar, time text and title. It does
 * so only while the service holds a list from the same source as this screen. Context-menu entries
 * set a ringtone, notification or alarm sound through SetRingtoneService after a write-settings
 * and storage permission chain, share a track, or open a track-info dialog that background tasks
 * fill. onStart binds to the service and registers the receivers, and onStop saves, unbinds and
 * unregisters them.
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

public class Radio152741
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Dialog ids for the managed showDialog/removeDialog calls. onCreateDialog and onPrepareDialog
     * switch on them: the progress dialog (3) starts the lookup when it is prepared, and the info
     * dialog (2) shows what the lookup produced.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    private static boolean showDebugInfo = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo, and the share code passes it to
     * AppInfo.getAppName for the fallback message.
     */
    int themeColor = -1;
    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and painted as the background of
     * the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Colour used to tint the play, pause and stop icons and the title and time text.
     * applyToolbarColors overwrites it, so this initial value holds only until that first call.
     */
    private int textColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * Null until audioConnection connects and again after onDestroy, so nearly every method checks
     * it before use. It is read from the binder's serviceReference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. bindRequested stops
     * onStart from issuing a second bindService while one is still pending; onStop resets both so
     * the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * cacheTask is cancelled and cleared in onStop. cacheObserver is cleared when the cache
     * service disconnects.
     */
    private CacheLoader cacheObserver;
    private CacheLoader cacheTask;
    /**
     * Each flag gates one context-menu entry in onCreateItemContextMenu and the matching branch of
     * onContextItemSelected. Ringtone, notification and alarm start false and share starts true,
     * so by default only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Action and track kept while a permission flow runs. The type is 1 for ringtone, 2 for
     * notification and 3 for alarm. -1 means nothing is pending. The type also serves as the
     * requestPermissions request code, so onRequestPermissionsResult can switch on it. Every
     * outcome, whether grant, refusal, cancel or completion, sets both back to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * True when the playlist comes through the playlist manager and not straight from the resource
     * arrays. It gates onRestart reloading and onStop saving, and it survives rotation through the
     * saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first service connection or view update plays track 0. Both paths clear it
     * after they act.
     */
    private boolean needsAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance when both come from the same source, so the activity and the service then share one
     * object, and changes to its index or modes are seen by both.
     */
    private Playlist playlist;
    /**
     * Refreshed in every onStart from PodcastPreferences.
     */
    private PlayerType mediaSource = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared against R.string.no_track to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private MenuItem refreshItem;
    /**
     * progressPending records that the refresh animation was asked for before the menu item
     * existed; onCreateOptionsMenu starts it once refreshItem is found. needsRefresh decides
     * whether the refresh item stays in the menu at all.
     */
    private boolean progressPending;
    private boolean needsRefresh;
    /**
     * Reused so that each new message replaces the text of the toast already on screen instead of
     * queuing another one.
     */
    private Toast toast = null;

    /**
     * Display rotation recorded in onCreate; -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by whichever of onServiceConnected or updatePlaylistView first sees both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Phase of the blink. Starting false, the first tick sets the time view INVISIBLE and flips
     * the flag to true, the second sets it VISIBLE and flips it back, and so on, while the blinker
     * runs during a pause.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run reposts itself only if isPlaying is
     * still true, so the loop stops by itself when playback pauses or stops. A position of -1
     * means no position: the bar receives -1 and the time shows "0:00". The repost goes on the
     * seek bar when there is one, otherwise on the time view.
     */
    private Runnable progressRunnable = new Runnable()
    {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    showsElapsedTime();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Runs after bindService succeeds. It adopts or hands over the playlist, syncs the controls
     * and then performs any pending auto-play, so it must run before playTrack can reach the
     * service from onCreate's intent.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder, and its serviceReference yields the service
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            showsElapsedTime();
            syncPlaybackUi();
            // If our list is loaded and the service is paused, the time text starts blinking at
            // once instead of waiting for the next state broadcast.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A non-empty service list from the same source is adopted, keeping its current
                // index and state, and the adapter is pointed at it. A null or empty service list
                // receives ours instead. A non-empty list from another source is left alone, so
                // binding never interrupts other playback.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSameSource(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 3;
                        audioService.setPlayFromCache(isCachingEnabled());
                        isCachingEnabled();
                        // Update the view to reflect the playlist that's already playing
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPlayFromCache(isCachingEnabled());
                }
                isCachingEnabled();
                // autoPlayTrack takes priority over needsAutoPlay, and both are cleared. The test
                // reads as "stopped, or paused on another list". After the hand-over above,
                // samePlaylist is true, so a paused service on our list keeps its pause and is not
                // restarted.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameSource(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                    return;
                }
                // Reached only when no explicit track was requested.
                if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is told which files hold its index and this screen's playlist
     * cache, so that it works on this activity's data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCacheIndexFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFile("Radio152741_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheObserver = null;
            isCachingEnabled();
        }
    };

    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastHtml;
    private LocalBroadcastManager broadcastManager;

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Receives the outcome of LOAD, EXPAND and SAVE requests sent to the playlist manager and
     * installs any new list. The playlist object itself is read from the manager's static
     * getPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncPlaylist = false;
            if ("net.mivorio.dev260045.app408352.Radio152741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist field is replaced, because the test compares the
                // service list against the old list. Later code then pushes the new list only if
                // the service was idle or already on this source.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameSource(playlist))) {
                    syncPlaylist = true;
                }
                // Repeat mode is carried over from the current list. Shuffle comes from getShuffleMode,
                // not from the saved file.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list takes over. Repeat and shuffle modes come from the previous
                // list, not from the file. It is then reconciled with the service, shown, and
                // written back through savePlaylist.
                Playlist savedPlaylist = Radio152741_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap the playback controls are resynced against the new list, and
                    // blinking resumes if the service is paused on it.
                    isPodcast();
                    showsElapsedTime();
                    syncPlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("net.mivorio.dev260045.app408352.Radio152741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the list is rebuilt from the resource arrays
                // through an EXPAND request.
                reloadPlaylist();
            } else if ("net.mivorio.dev260045.app408352.Radio152741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameSource(playlist))) {
                    syncPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio152741_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app408352.Radio152741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.Radio152741.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws for
                // any other string. Only a failed expansion needs UI work: the refresh spinner has
                // to stop.
                String status = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }

    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless the
     * service holds a list from the same source as this screen, so playback of another list never
     * changes these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                // Update the UI to reflect the state change
                String stateDescription = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateDescription);
                switch (state)
                {
                    // Playing stops any pause blink and forces the time visible, so it cannot be
                    // left hidden mid-blink.
                    case Playing:
                        isPodcast();
                        showsElapsedTime();
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the bar and time. It clears the title unless the title
                    // already shows the no-track text. The seek bar is looked up again because
                    // onStop nulls it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the text of the item being loaded and switches to the pause
                    // button before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the adapter can mark the current item
                // with its new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing, so the display then reads as the
                // start of the track.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    showsElapsedTime();
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                showsNowPlayingText();
                String newText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text that arrives while the
                // service is stopped blanks the title, unless the title already shows the no-track
                // text.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when the broadcast carries one.
                String newText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (newText != null) {
                    setTrackTitle(newText);
                }
            }
        }

    }

    /**
     * Builds the share text for an item. The title is followed by album, artist and year in
     * parentheses, joined with ", ", each only if non-empty. For title "A", artist "B" and year
     * "1999" with no album this gives "A (B, 1999)". Remote items append a space and their uri.
     * Items with no title use only the uri. The result is always wrapped in R.string.listening_to.
     */
    private String describeItem(final AudioItem audioItem) {

        String description = "";

        if (audioItem != null) {

            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    String info = title + " (";
                    if (haveAlbum) {
                        info = info + album;
                        if (haveArtist) {
                            info = info + ", " + artist;
                        }
                        if (haveYear) {
                            info = info + ", " + year;
                        }
                    } else if (haveArtist) {
                        info = info + artist;
                        if (haveYear) {
                            info = info + ", " + year;
                        }
                    } else if (haveYear) {
                        info = info + year;
                    }
                    title = info + ")";
                }
                if (audioItem.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    description = title;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);

    }

    /**
     * Applies a ringtone-type action, first making sure external storage can be written. When the
     * permission is missing, the action is left in pendingType/pendingTrackIndex and the request
     * is made with the type as request code.
     */
    private void applyWithPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        // Without the storage permission the action waits
        // for onRequestPermissionsResult, or is dropped if the user declines.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button keeps the pending action alive.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is used as the request code, so the 1–3
                                        // values reach the matching cases of
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio152741.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                        return;
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Action type to ringtone type: 1→1 (ringtone), 2→2 (notification), 3→4 (alarm). These are
        // the values getRingtoneTypeName accepts, so any other type does nothing here.
        switch (type) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON list. It answers by broadcasting
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles. The max age
     * is passed through unchanged.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.Radio152741.PlaylistManager.action.LOAD", null,
                this, Radio152741_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio152741_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. The
        // cancel listener covers back presses and outside taps, which reach neither button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ends a lookup and shows its result. The pending task and item are cleared first, so a later
     * onSaveInstanceState does not store a finished lookup for restart. Dialog changes are posted
     * through the handler, which was created with the activity on its thread, so callbacks from
     * other threads can use this method.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both the activity list and the service list, which may be one
     * object, and stores its name under PLAYLIST_MODE in the audio preferences. commit writes
     * synchronously. Callers from the options menu pass null and so get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Repeat mode goes to the service through setRepeatMode and to the activity list directly,
     * then is stored under REPEAT_MODE. The toast follows the same empty-message rule as
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Fills the dialog fields from a stream lookup. TrackInfo2.empty() is compared by reference as
     * the "nothing found" sentinel. With data, the song title follows the item title after a blank
     * line, and the stream block has five lines: status, current/unique listeners, peak, max and
     * bitrate. Artist, album and year are always cleared, so values from an earlier lookup do not
     * show.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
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
     * Pause is shown only while the service plays our list. Otherwise play is shown, even if
     * another list is playing. The early return after showing pause keeps it visible, and the
     * fall-through hides it.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isPodcast() {
        return false;
    }

    /**
     * lastHtml holds the URL of the last live-stream lookup that failed with code -1 or -3. A null
     * URL counts as not new, so no lookup is made for it.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Asks the cache service for the cached file path and checks that the file exists. It returns
     * false with no cache service or an empty path.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Used on API 23 and up when the app may not change system settings. The positive button opens
     * the system write-settings screen for this package with request code 50. onActivityResult
     * then checks the grant and resumes the pending action.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                                startActivityForResult(settingsIntent, 50);
                                return;
                            }
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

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
     * Hands newPlaylist to the service while keeping the service's position. When the service list
     * is a different object from the playlist field, which callers have already set to
     * newPlaylist, a different source makes it return without touching the service. For the same
     * source, the index is taken from the service list if it still matches the current item,
     * otherwise it is found in newPlaylist by item and then by uri. Any valid index is applied,
     * and the player state is copied over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameSource(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    /**
     * Passing -1 takes the control colour of the toolbar theme. If that attribute is missing,
     * textColor keeps its previous value. toolbarTextColor gets a theme-adjusted variant, but only
     * textColor is applied below. SRC_IN replaces icon colours while keeping their shapes.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        toolbarTextColor = textColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.adjustColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates, then hands the item, its folder and the ringtone type to SetRingtoneService. Each
     * failed check shows its own long toast and stops: external storage not mounted, no playlist,
     * index out of range, a live stream, or a ringtone request on a device with no phone.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.get(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!isPhoneAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Sets the current index first, then continues only if the adapter has an item there and the
     * service exists. It pushes the list with cache play off and starts PLAY with the index.
     * Nulling trackTitleView makes syncPlaybackUi rewrite the title. If not yet bound, it binds
     * with the same intent and leaves the UI sync to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPlayFromCache(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives a save
     * and restore of the instance state.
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

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Maps ringtone types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Creates the adapter on first use and swaps its list afterwards. It scrolls to the
     * "listIndex" position that saveListState stored, then runs the same auto-play rule as
     * onServiceConnected. Without a service the flags are left set, so the service connection can
     * act on them later.
     */
    private void updatePlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio152741));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track, the method stops here unless auto-play of track 0 was
                // requested.
                if (!needsAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Named preference file shared by the shuffle and repeat settings. It is separate from the
     * per-activity preferences used for the list scroll state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode comes from the activity list if there is one, else from the service, else
     * SEQUENTIAL. Since the local starts null, the first branch always runs.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION). It also
     * stores the player state name and current index of the list. updatePlaylistView reads
     * "listIndex" back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * "Playing" here means only that the service holds a list from the same source. It is true
     * while paused or stopped too, and it is the gate that nearly every UI update checks.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist());
    }

    /**
     * From API 23 the user must grant permission to change system settings. Earlier releases grant
     * it with the app, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service is treated as a phone. Only PHONE_TYPE_NONE, a device with no
     * voice radio, counts as unavailable.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh action view shows its progress layout. If the menu is not built yet,
     * the request is deferred through progressPending to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Resyncs title, time and buttons with the service, but only when it holds our list. The title
     * is set only when no title view is cached, which is the case playTrack forces. Pending polls
     * are removed before reposting, so a single progress loop runs.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist object goes to the manager through its static setPlaylist, not through the
     * intent, so it must be set before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.Radio152741.PlaylistManager.action.SAVE", null,
                this, Radio152741_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio152741_playlist.json");
        Radio152741_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes them in the same
     * way. The ringtone entry also requires a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.get(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle state) {

        boolean restarting = false;

        super.onCreate(state);

        // Local broadcasts from the audio and playlist services
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar.
        setToolbarTitle(R.string.Radio152741_activity_title);

        // When we created the activity, we may have used a layout with a "stub" view
        // for its contents.
        ViewStub contentStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (contentStub != null) {
            // The stub is replaced with the radio controls layout. The play, pause and stop
            // buttons looked up below come from that layout.
            contentStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of giving it a
            // new one.
            contentStub.setInflatedId(View.NO_ID);
            View inflated = contentStub.inflate();
            if (inflated == null) {
                // Couldn't inflate, so hide this view
                contentStub.setVisibility(View.GONE);
            }
        }

        // Find views and attach event listeners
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

        // Set up the recycler
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The list size does not change with item content, so RecyclerView can skip relayout of
        // the whole list when items change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        if (state != null) {
            // The track-info dialog state is restored. A saved pendingItem means a lookup was
            // running when the activity was torn down, and restarting then suppresses the 24-hour
            // age limit.
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restarting = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = state.getBoolean("StartProgressWhenActionReady");
            needsRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // Save the track index (if any) so we can play that track
        // when we create the playlist.
        Intent lastIntent = getIntent();
        if (lastIntent != null) {
            // The getBooleanExtra result is discarded, so "fromNotification" has no effect here.
            autoPlayTrack = lastIntent.getIntExtra("AutoPlayTrack", -1);
            lastIntent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        if (! Radio152741_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays. An expandable list needs the manager
            // and the refresh action, and a plain list is built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio152741_track_types,
                    R.array.Radio152741_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Unless the activity is being restored, a saved playlist
                // older than 24 hours is ignored.
                boolean rezip = !showingTrackInfo && !restarting;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. When the activity is restored, 0 is
                // passed instead of the day limit.
                long maxSavedAge = rezip ? (86400000L) : 0L;
                startPlaylistLoad(maxSavedAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio152741/radio_playlist_408352_260045_152741";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Radio152741_track_files,
                        R.array.Radio152741_track_titles,
                        R.array.Radio152741_track_descriptions,
                        R.array.Radio152741_track_types);
                // Built straight from the four resource arrays under the fixed asset path, with
                // the current shuffle mode and repeat off. The owner class name ties the list to
                // this activity.
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                updatePlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is recomputed so the
            // refresh item appears. A restored state already carries it.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio152741_track_types,
                        R.array.Radio152741_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio152741_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Next, show ads (if any)
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Next, make sure our custom toolbar color (if any) is applied
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Save the current media source in case it changes while the
        // activity is in the background.
        mediaSource = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and player type 3 creates the service if needed. The two
        // flags prevent a second bind while the first is pending.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registrations stay paired across start/stop cycles.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio152741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app408352.Radio152741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app408352.Radio152741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app408352.Radio152741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app408352.Radio152741.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Does nothing until the service has connected. After a restart with the service already
        // bound, this brings the controls up to date.
        syncPlaybackUi();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. Returning from the system
        // settings screen, a granted permission retries the pending action, which continues with
        // the storage permission check, and a refusal drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    applyWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play pushes the current list to the service first, so PLAY applies to this screen's
            // list at its current index, or 0 without a list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Make sure the current playlist and player type are up
                    // to date before we call PLAY.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing list or mode counts
                // as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the playlist position. An item id of -1 is
     * not a row entry and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemPosition = item.getItemId();

        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info only records the item and shows the progress dialog. onPrepareDialog starts
        // the lookup that dialog waits on.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.get(itemPosition);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Ringtone, notification and alarm each first obtain write-settings access, then
            // continue through applyWithPermission. Each is skipped when its allowed flag is off.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyWithPermission(1, itemPosition);
                    } else {
                        requestWriteSettingsPermission(1, itemPosition);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyWithPermission(2, itemPosition);
                    } else {
                        requestWriteSettingsPermission(2, itemPosition);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyWithPermission(3, itemPosition);
                    } else {
                        requestWriteSettingsPermission(3, itemPosition);
                    }
                }
                return true;
            case 4:
                // Share sends the item description as plain text through the system chooser. The
                // app-name text is the fallback for an empty description.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.get(itemPosition);
                        if (selectedItem != null) {
                            String shareMsg = describeItem(selectedItem);
                            if (shareMsg.length() == 0) {
                                shareMsg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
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
                return true;
            // Downloads with autoplay. The cache service fires the PLAY pending intent when the
            // download completes. It carries the index, player type, playlist id, manager prefix,
            // title and a pending LOAD intent for the list. Separate IdGenerator request codes
            // keep the two pending intents from matching each other or earlier ones, since extras
            // are ignored when pending intents are compared.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.get(itemPosition);
                    if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist eventPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", itemPosition);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (eventPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", eventPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio152741_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                        }
                        Intent playlistIntent = Radio152741_PlaylistManager.createLoadIntent(this, "Radio152741_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(serviceIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Download only. The bound cache service is used directly, or the service is started
            // with AUTOPLAY false when not bound.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.get(itemPosition);
                    if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.uri);
                        serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
                return true;
            // Cancelling needs a bound cache service. Without one the entry is consumed and does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.get(itemPosition);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only to the item currently loaded in the service from our list.
            // For any other row they do nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrent(itemPosition)) {
                    audioService.playerType = 3;
                    audioService.setPlayFromCache(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrent(itemPosition)) {
                    audioService.playerType = 3;
                    audioService.setPlayFromCache(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            // Resets progress. For the current item the service is rewound and the saved progress
            // zeroed. For other items only the progress saved under the cache key is zeroed, which
            // needs the cache service. Rows redraw only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrent(itemPosition)) {
                        audioService.playerType = 3;
                        audioService.setPlayFromCache(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getCacheKey(itemPosition), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getCacheKey(itemPosition), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the downloaded file, through the bound cache service or by starting it with
            // a DELETE action.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.get(itemPosition);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(selectedItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            default:
                if (groupId >= 1 && groupId <= 4) {
                    return true;
                }
                return super.onContextItemSelected(item);
        }

    }

    /**
     * Called when a toolbar swatch is ready. The controls background changes only for a real
     * colour, while the text and icon tint is always reapplied; a swatch text colour of -1 means
     * the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {

        // A new toolbar color is ready to use. We need to update the toolbar
        // (and its children) to reflect the change.

        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    /**
     * Only expandable lists react. An EXPANDED status triggers a fresh expansion, and a SAVED
     * status reloads the saved file with a one-day age limit. Any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (! playlistExpandable) {
            return;
        }

        AdManager.onActivityRestart();

        PlaylistStatus status = Radio152741_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            reloadPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(86400000L);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here, and not in onStop, records the scroll position each time the screen leaves
        // the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when no save or expand is running, so that one is not
        // overwritten.
        if (playlistExpandable && ! Radio152741_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops the background cache check so it cannot update the adapter after the screen is
        // gone.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding and clearing both flags lets the next onStart bind afresh.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped so they are looked up again after a restart. The blink stops
        // with the time left visible, and pending progress polls are removed so the loop ends.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info lookup and drops the service reference, so no callback
        // acts on a destroyed activity through them.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id)
        {
            // The info dialog is created once per id and filled by onPrepareDialog. OK and cancel
            // both clear showingTrackInfo, so it is not saved for restore.
            case TRACK_INFO_DIALOG_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog builder = new AlertDialog.Builder(this)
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
                dialog = builder;
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so it is built anew next time. It does nothing when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, share is forced onto the action bar with its icon. Otherwise the share
        // item is removed.
        if (shareMenuVisible) {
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
        // The refresh item is kept only for lists that can be re-expanded. A spin requested before
        // the menu existed starts now that refreshItem is set.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {

        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            // Each of the artist, album, year, stream and description sections has a heading, a
            // line and a text view. The three are shown together when the field is non-empty and
            // hidden together when it is not, so empty sections take no space.
            case TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String titleText = trackInfoTitle;
                        if (titleText == null || titleText.length() == 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        title.setText(titleText);
                    }

                    View divider = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasInfo = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (hasInfo) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    hasInfo = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (hasInfo) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    hasInfo = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (hasInfo) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    hasInfo = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (hasInfo) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    hasInfo = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (hasInfo) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post, after the new text has
                            // been laid out; scrolling earlier would be clamped to the old height.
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
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the lookup that the progress dialog waits on. Every path ends in
            // showTrackInfo, TrackInfoCallback or TrackInfoErrorTask, which remove the dialog.
            case GETTING_TRACK_INFO_DIALOG_ID: {
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are only queried when their URL differs
                        // from the last one that failed.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackLookupCallback callback = new TrackLookupCallback(this, item);
                            final StreamInfoTask2 task = new StreamInfoTask2(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        // Assets are read through a file descriptor. The playlist folder is
                        // prefixed when set, so folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoRefreshTask(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to look up: the progress dialog is removed and an error toast shown.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Request codes 1–3 are the pendingType values from applyWithPermission and map to ringtone
     * types 1, 2 and 4. The pending action is cleared whatever the result, including codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save anything that needs to persist beyond a rotation.

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown, so
        // onPrepareDialog can restore it after rotation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollLayout = trackInfoView.findViewById(R.id.scrollview);
            if (scrollLayout != null) {
                trackInfoScrollY = scrollLayout.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Receives results of live-stream lookups. Errors with code -1 or -3 record the URL in
     * lastHtml, so isNewHtml skips that stream next time. Other error codes record nothing.
     */
    private class TrackLookupCallback
            implements StreamInfoTask2.ResultCallback
    {

        AudioItem item;
        Radio152741 activity;

        TrackLookupCallback(final Radio152741 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(final TrackInfo2 info) {
            final Radio152741 host = activity;
            if (host != null) {
                host.showTrackInfo(item, info);
            }
        }

        @Override
        public void onError(String url, int code) {
            if (code == -1 || code == -3) {
                activity.lastHtml = url;
            }
        }

    }

    /**
     * Receives asset and file lookups. A null result gives empty album, artist and year. The title
     * falls back to the item's own title when the lookup has none. The fields are set first, then
     * the dialog switch is posted to the handler.
     */
    private class TrackInfoCallback
            implements TrackInfoListener
    {

        AudioItem item;
        Radio152741 activity;

        TrackInfoCallback(final Radio152741 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            String title = info != null ? info.title : "", album = info != null ? info.album : "";
            String artist = info != null ? info.artist : "", year = info != null ? info.year : "";
            final Radio152741 host = activity;
            if (host != null) {
                host.pendingTask = null;
                host.pendingItem = null;
                host.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                host.trackInfoAlbum = album;
                host.trackInfoArtist = artist;
                host.trackInfoYear = year;
                host.trackInfoShoutcast = "";
                host.trackInfoDescription = item.description;
                if (host.handler != null) {
                    host.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            host.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            host.trackInfoScrollY = 0;
                            host.showingTrackInfo = true;
                            host.showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }

    }

    /**
     * Used when no item is pending. It removes the progress dialog and shows the error and its
     * hint on two lines of one long toast.
     */
    private class TrackInfoErrorTask
            implements Runnable
    {

        Radio152741 activity;

        TrackInfoErrorTask(final Radio152741 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {

            final Radio152741 host = activity;

            if (host != null) {
                host.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                String error = getString(R.string.error_getting_track_info);
                String hint = getString(R.string.hint_error_getting_track_info);
                Toast.makeText(host, error + "\n" + hint, Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Used when an asset cannot be opened. It shows the dialog with the empty sentinel, so only
     * the item title and description appear.
     */
    private class TrackInfoRefreshTask
            implements Runnable
    {

        Radio152741 activity;
        AudioItem item;

        TrackInfoRefreshTask(final Radio152741 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {

            final Radio152741 host = activity;

            if (host != null) {
                host.showTrackInfo(item, TrackInfo2.empty());
            }
        }

    }

    /**
     * Brings the cache records of each playlist item in line with files on disk and with playback.
     * The activity field must be set before execute. The result says whether anything changed, so
     * the list is redrawn only when needed.
     */
    final class CacheLoader extends AsyncTask {
        Radio152741 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Without our list in the service, the current item is AudioItem.empty(),
                    // which is not expected to match any row, so no row counts as current.
                    boolean isCurrentPlaylist = activity.playlist.isSameSource(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.get(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked cached is unmarked when caching is off or the
                                // file is gone. A DOWNLOADED record is marked cached if the file
                                // exists, or reset to NONE if it does not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // they are cacheable and not live. A PLAYING or STREAMING record
                                // on any item other than the current one becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service. A stopped service leaves its record unchanged through the
                            // continue.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run. Items already in a
                    // consistent state are skipped through continue, and every other downloaded
                    // item sets changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.get(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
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
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // No redraw after a cancel or when nothing changed.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {

            // The shuffle entries leave handled false, so the superclass still sees them and its
            // result is returned.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // The repeat entries apply only when a list exists; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share the now-playing track if there is one, otherwise the
                // current playlist item, otherwise the app.
                String shareMsg = "";
                Intent shareIntent = null;
                // Share prefers the now-playing text, with a remote item's uri appended after a
                // space. If nothing is loaded in the service it uses the current list item, and if
                // the message is still empty, the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMsg.length() > 0) {
                            shareMsg += " ";
                        }
                        shareMsg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMsg = describeItem(playlist.getCurrentItem());
                }
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(shareIntent);
                handled = true;
                break;
            // Refresh saves the scroll position first, since the list is about to be replaced,
            // then starts a new expansion.
            case R.id.refresh:
                saveListState();
                reloadPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio152741_activity_title);
    }

    private static String getAnalyticsEventName() {
        String eventName = "Radio";
        // Gives "radio_event": "Radio" lowercased, then "_event" appended.
        return eventName.toLowerCase() + "_event";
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Rebuilds the list through the manager. An empty expander list with the same path, modes and
     * owner as onCreate's direct build goes to the manager statically. The EXPAND request then
     * carries the four resource array ids and asks for a save afterwards. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and either one stops the refresh spinner started here.
     */
    private void reloadPlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.Radio152741.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio152741_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio152741/radio_playlist_408352_260045_152741";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio152741_PlaylistManager.setPlaylist(builder.build());
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio152741_track_files);
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio152741_track_titles);
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio152741_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio152741_track_types);
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio152741_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

}
