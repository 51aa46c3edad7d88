/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService; an AudioCacheService is used for downloads when one is
 * connected. onStart binds the playback service and registers local-broadcast receivers, and
 * onStop saves, unbinds and unregisters them, so UI updates arrive only between those two calls.
 * Service broadcasts drive the title, seek bar, blinking time label and play/pause buttons, but
 * only while this screen's playlist isSameAs the service's. Playlist loads and expansions run in
 * Radio78997_PlaylistManager and come back as broadcasts that swap in a new Playlist and re-sync
 * it with the service. Long-press actions cover track info, downloads, sharing and setting a track
 * as a phone sound through a two-step permission flow.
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
 * The activity is its own click listener for the control buttons and also serves as the adapter's
 * item-click and context-menu listener. Row taps therefore go to playTrack, and long-presses build
 * menus whose group ids are dispatched in onContextItemSelected.
 */
public class Radio78997 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key has to match
     * in both places; a mismatch does not fail, the value simply comes back as its default (false,
     * 0 or null).
     */
    private static final String SHOWING_TRACK_INFO_BUNDLE_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_BUNDLE_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Request codes for the storage permission step. requestSoundPermission passes its type
     * argument directly as the permission request code, so onRequestPermissionsResult switches on
     * these same three values to pick the matching RingtoneManager type. They double as the
     * pending type stored while the write-settings screen is open.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Kept apart from the sound codes because onActivityResult recognises the return from the
     * system write-settings screen by this value alone before continuing a pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for the long-press menu entries added in onCreateItemContextMenu.
     * onContextItemSelected switches on the group id and treats the item id as the playlist
     * position of the pressed row, not as an action id.
     */
    private static final int RINGTONE_CONTEXT_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT_GROUP_ID = 2;
    private static final int ALARM_SOUND_CONTEXT_GROUP_ID = 3;
    private static final int SHARE_AUDIO_CONTEXT_GROUP_ID = 4;
    private static final int TRACK_INFO_CONTEXT_GROUP_ID = 6;

    /**
     * Ids of the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO is what starts the metadata
     * fetch, because onPrepareDialog launches it; DIALOG_TRACK_INFO then shows the result filled
     * from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;

    /**
     * Set from the binder in playbackConnection and cleared in onDestroy. It stays null until a
     * bind completes, which is why nearly every use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Filled only when cacheConnection connects. While it is null, the download, download-and-play
     * and delete actions fall back to starting AudioCacheService with an intent instead of calling
     * it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled with interruption and dropped in onStop; the task itself checks isCancelled in its
     * loop and before redrawing, so a stopped screen gets no late list refresh from it.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of the track-info dialog. It is inflated in onCreateDialog, filled in
     * onPrepareDialog, and read in onSaveInstanceState to capture the scroll offset while the
     * dialog is showing.
     */
    private View trackInfoView;
    /**
     * Text shown in the track-info dialog and the scroll offset of its description. showTrackInfo
     * sets them, onPrepareDialog copies them into the view, and all are saved in the bundle so a
     * recreated dialog shows the same content. A null or empty text hides its whole section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; non-null means a fetch is pending. It is saved in the
     * bundle, and onCreate uses a restored value to load the saved playlist with a maximum age of
     * 0 instead of one day.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored with the instance state. isNewHtml compares stream URLs against it, and a
     * match makes onPrepareDialog show empty stream info instead of fetching.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays can be expanded by the playlist manager. It decides
     * whether onCreate requests the saved list or builds one in place, whether onStop saves, and
     * whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Consumed in onServiceConnected and refreshPlaylistView, which start track 0 when it is set
     * and no autoPlayTrack is pending, then clear it. onCreate resets it to false for every new
     * instance.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    private CacheLoader loadTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null before the menu is built and whenever the refresh action
     * was removed. startRefreshAnimation and stopRefreshAnimation only touch the action view when
     * it is present.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested while refreshItem was still null.
     * onCreateOptionsMenu replays the request once the item exists, and the flag is carried across
     * recreation in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists;
     * otherwise onCreateOptionsMenu removes the item and refreshItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it,
     * onPrepareDialog fills the view only while it is set, and it is saved in the bundle.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * -1 until onCreate resolves the app name resource; share text falls back to a message built
     * from this name when nothing better is available.
     */
    int appNameRes = -1;

    /**
     * These two hold a sound request (its REQUEST_* type and the row position) while the user
     * passes through the write-settings screen and the permission dialogs. Every finishing,
     * refusing or cancelling path resets both to -1, and onActivityResult resumes only if both are
     * still set.
     */
    private int pendingRingtoneType = -1;

    private int pendingTrackIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Reused by showToast so that a new message replaces the one on screen instead of queueing
     * another toast behind it.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColor, which onCreate calls and onToolbarSwatchReady calls again
     * once the toolbar colour is known.
     */
    private int textColor = -536870913;
    private int themedColor = -536870913;
    /**
     * serviceBinding marks a bind request in flight, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound. onStop resets both flags only when the bind had
     * actually completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which long-press entries are offered and which selections are acted on;
     * onCreateItemContextMenu and onContextItemSelected both check them. showShareAction decides
     * whether the toolbar share item is pinned or removed.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Toggled by blinkRunnable: a run while it is true shows the time label and sets it false, so
     * the next run hides the label again.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler created without a Looper argument binds to the thread that constructs the
     * activity, the main thread, so runnables posted from task callbacks touch views on that
     * thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and a service decides
     * whether to play it and then resets it to -1.
     */
    private int autoPlayTrack = -1;


    /**
     * Connection for AudioService. On connect it first refreshes the controls, then reconciles
     * playlists: a non-empty service list that isSameAs this one replaces this screen's instance,
     * while an empty or missing service list is replaced by this screen's list. A pending
     * auto-play request runs last, after both sides hold the same list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI refresh runs before any playlist swap so the title, time and buttons show the
            // service's state as soon as it is reachable.
            updatePlaybackUi();
            // A service that is paused on this list makes the time label blink, matching what the
            // Paused broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null)
                    blinkHandler.start();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // Adopting the service's instance means both sides share one Playlist object,
                    // so the current index and state the service changes show up in this list and
                    // in the adapter after setPlaylist.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        // Each hand-off to the service in this class sets playerType to 3 and
                        // turns auto-resume off in the same way.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    // The requested track starts only if the service is stopped, or paused on a
                    // different list; a list already playing or paused here is left alone.
                    // Example: service paused on this same list → no playTrack call, yet
                    // autoPlayTrack is still reset to -1 so it is not retried.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared here; audioService keeps its reference until onDestroy
        // sets it to null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at its working file and then loads this screen's
     * cache data file; on disconnect the bound flag and loadTask are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio78997_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped unless this
     * activity's playlist isSameAs the one the service plays, so playback started from another
     * list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra(
                        "net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra(
                        "net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException for a missing extra, so
                // STATE_CHANGED must always carry a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again before being reset
                        // to the start.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it is not already the no-track message,
                        // so that message stays visible after a stop while a track title does not.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Paused swaps the buttons back to play and starts the blinking time label as
                    // a pause marker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null)
                            blinkHandler.start();
                        break;
                    // Playing goes through updatePlaybackUi, which shows the position and restarts
                    // the one-second progress loop. The blink is stopped and the label forced
                    // visible, because a blink can stop on its hidden phase.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts, and resets the seek bar and label to the start of the track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                }
                // After any state change the whole list is redrawn so rows can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value goes to the seek bar and, through TimeFormatter, to the
                // time label; without a seek bar only the label changes.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track message. A non-empty text is blanked while the
                // service is stopped, unless the title already shows the no-track message,
                // matching the rule in the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(
                            getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the title as it was.
                String msg = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Handles results of requests sent to Radio78997_PlaylistManager. LOADED and EXPANDED both
     * adopt the manager's last playlist, keep this list's repeat mode and the preferred shuffle
     * mode, remap the service's current track and redraw. LOADED additionally saves and refreshes
     * the controls. NOT_LOADED falls back to expanding from the resource arrays, and an expand
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update playlist
                boolean autoPlay = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // autoPlay is computed before the swap: it holds when a service exists and has no
                // list, or plays one that isSameAs the old list; only then is the new list pushed
                // to the service below. The repeat mode is read from the old list before it is
                // replaced, defaulting to OFF when there was none.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlayMode();
                // A null result from the manager leaves the current list and the screen unchanged.
                Playlist pl = Radio78997_PlaylistManager.getLastPlaylist();
                if (pl != null) {

                    playlist = pl;
                    // Repeat is carried over from the current list, and shuffle follows getPlayMode().
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    // This must run before the list reaches the service through the autoPlay
                    // branch, because it copies the service's current track index and player state
                    // into the new instance.
                    transferPlaylistToService(playlist);

                    refreshPlaylistView();
                    // The adopted list, with its carried-over modes, is written back through the
                    // manager as the last playlist and saved.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            } else if ("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load of the saved list triggers an expansion from the resource arrays;
                // its result comes back as EXPANDED or ERROR.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update playlist
                boolean autoPlay = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Same swap as for LOADED, but with no save here, since expandPlaylist already
                // asks the manager to save after expanding, and without the controls and blink
                // refresh.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlayMode();
                Playlist pl = Radio78997_PlaylistManager.getLastPlaylist();
                if (pl != null) {

                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    transferPlaylistToService(playlist);

                    refreshPlaylistView();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops after an expansion even when the manager returned no
                // playlist.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so the title text is not touched; a
                // broadcast without a status ends handling.
                String statusText = intent.getStringExtra(
                        "net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusText == null)
                    return;
                // valueOf throws for a name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING changes the screen, by stopping the refresh spinner; load and
                // save errors are ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;
                }
            }
        }
    }

    /**
     * Background pass that reconciles AudioCacheService records with the cache files on disk and,
     * when a playback service exists, with the service's current item. The activity field must be
     * set before execute, since doInBackground reads everything through it. It returns whether any
     * record changed, and onPostExecute redraws the list only in that case and only if not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio78997 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean madeChanges = false;
            // Nothing is reconciled unless both a playlist and a connected cache service are
            // present; the result is then false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            } else {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a playback service, records are also matched against the service's current
                // item; without one only the file checks in the else branch run.
                if (activity.audioService != null) {
                    boolean currentPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list the current item is AudioItem.empty(),
                    // and the later currentPlaying check keeps every item of this list from being
                    // marked as playing.
                    AudioItem currentItem = currentPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop tests isCancelled on each step, so onStop's cancel(true) ends it
                    // early instead of walking the rest of the playlist.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String name = item.file;
                        boolean isCurrentItem = item.isSameItem(currentItem);
                        if (activity.audioCacheService.isDownloaded(name)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(name);
                            // A cached record loses its flag when its file is gone or caching is
                            // disabled. A DOWNLOADED but unflagged record gets the flag if its
                            // file exists, else drops to NONE. Example: caching off and state
                            // DOWNLOADED → cacheFileExists is false because cacheEnabled is
                            // checked first → status NONE, madeChanges true.
                            if (cacheItem.cached) {
                                boolean cacheFileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!cacheFileExists) {
                                    activity.audioCacheService.setItemFlag(name, false);
                                    madeChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (cacheFileExists) {
                                    activity.audioCacheService.setItemFlag(name, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(name, CacheItem.CacheState.NONE);
                                }
                                madeChanges = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED record starts downloading only for
                            // downloadable, non-live tracks. Otherwise a PLAYING or STREAMING
                            // record whose track is not the service's current item on this list is
                            // set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.file);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!currentPlaying || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(name, CacheItem.CacheState.STOPPED);
                                madeChanges = true;
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. This block sits outside the
                        // isDownloaded check, so it runs for any current track in this list.
                        if (currentPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(name, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(name, CacheItem.CacheState.PLAYING);

                                madeChanges = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(name, CacheItem.CacheState.PAUSED);
                                madeChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file-existence checks run; playing,
                    // streaming and paused states are left as recorded.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String name = item.file;
                        if (activity.audioCacheService.isDownloaded(name)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(name);
                            if (cacheItem.cached) {
                                boolean cacheFileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!cacheFileExists) {
                                    activity.audioCacheService.setItemFlag(name, false);
                                    madeChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (cacheFileExists) {
                                    activity.audioCacheService.setItemFlag(name, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(name, CacheItem.CacheState.NONE);
                                }
                                madeChanges = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(madeChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object output) {
            Boolean madeChanges = (Boolean) output;
            // A cancelled task or a pass with no changes skips the redraw; otherwise the whole
            // adapter is refreshed once.
            if (!isCancelled() && madeChanges) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * blinkHandler runs this between start() and stop(); each run flips the time label between
     * visible and invisible. Every stop path in this class also forces the label visible, since a
     * stop can land on the hidden phase.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    private BlinkTimer blinkHandler = new BlinkTimer(blinkRunnable);

    /**
     * Polls the service position once a second while it plays. Each run shows the position, or
     * 0:00 when getPosition returns -1, and posts itself again only if isPlaying, so the loop ends
     * by itself after a pause or stop. It reposts on the seek bar when one exists, else on the
     * time label.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int msec;

            if (audioService != null) {
                if (seekBar != null) {
                    msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    msec = audioService.getPosition();
                    if (msec != -1) {
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }

            }
        }
    };

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, saved
     * state is restored before the playlist decision reads showingTrackInfo and trackInfoItem, and
     * only then is the playlist either requested from the manager or built directly from the
     * resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78997_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With the inflated id set to View.NO_ID, the inflated controls keep the id given
            // in their own layout.
            stub.setInflatedId(View.NO_ID);
            View result = stub.inflate();
            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set, and each gets this activity as its
        // click listener so onClick can dispatch on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter content changes do not alter its own
        // size, so it can skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 means not resolved yet.
        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameResId(this);

        // Bundle state
        boolean hasService = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    SHOWING_TRACK_INFO_BUNDLE_KEY);
            lastBadHtml = savedInstanceState.getString(
                    LAST_BAD_7_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(
                    GETTING_TRACK_INFO_BUNDLE_KEY);
            // A restored trackInfoItem shows that a metadata fetch was pending when state was
            // saved; together with showingTrackInfo it selects the zero maximum age used for
            // loadPlaylist below.
            hasService = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(
                    TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(
                    TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(
                    TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(
                    TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(
                    TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(
                    TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(
                    TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored title goes straight to the view so it is visible before the service
            // reconnects and sends fresh text.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(
                    START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(
                    NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(
                    PLAYLIST_IS_EXPANDABLE);
        }

        // Intent state
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no track.
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }
        // Automatic start of track 0 is off for every new instance; only an explicit AutoPlayTrack
        // extra starts playback once the service connects.
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent and no list is
        // built here; the list arrives later through PlaylistManagerReceiver.
        if (!Radio78997_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78997_track_types,
                    R.array.Radio78997_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean contextMenuShowing = showingTrackInfo || hasService;
                // The saved list is requested with a one-day maximum age, 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, or with 0 when the track-info dialog was open or a fetch was
                // pending.
                loadPlaylist(contextMenuShowing ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once. expandPlaylist uses the same name, modes and id for the list
                // it presets.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.name = "Radio78997/radio_playlist_408352_260045_78997";
                exp = exp.addTracks(this, R.array.Radio78997_track_files,
                        R.array.Radio78997_track_titles,
                        R.array.Radio78997_track_descriptions,
                        R.array.Radio78997_track_types);
                exp.expandMode =
                        Playlist.ExpandMode.AUTOMATIC;
                exp.shuffleMode = getPlayMode();
                exp.repeatMode = Playlist.RepeatMode.OFF;
                exp.id =
                        Radio78997.this.getClass().getName();
                playlist = exp.build();
                refreshPlaylistView();
            }
        } else {
            // Without saved state the expandable flag and the refresh action are recomputed; with
            // saved state the bundle values restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78997_track_types,
                        R.array.Radio78997_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion already running; since the menu usually does
            // not exist yet, this normally just sets startProgressWhenReady.
            if (Radio78997_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Screen orientation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Theme
        applyThemeColor(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Scroll position and playlist state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    /**
     * Binds the playback service once and registers each receiver only if it is not already
     * registered; onStop undoes every one of these, so the two methods must stay in step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not running, and the connection is reported to
            // playbackConnection.
            Intent intent = new Intent(
                    "net.mivorio.dev260045.app408352.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(
                    "net.mivorio.dev260045.app408352.extra.PLAYER_TYPE",
                    3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            filter.addAction(
                    "net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls at once if the service is already connected; otherwise
        // onServiceConnected does it when the bind completes.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, then releases everything onStart acquired and stops timers and the spinner.
     * trackTitleView and seekBar are dropped so their next use looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio78997_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Only a completed bind is undone; a bind still in progress leaves both flags as they are.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        blinkHandler.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            // Removing progressRunnable from the label ends the one-second polling it carries; the
            // label is made visible first in case the blink stopped on its hidden phase.
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Parent activity class names are read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The share item is pinned to the toolbar with its icon when showShareAction is set, and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set; if a refresh
     * began before the menu existed, its spinner starts now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true. Unhandled ones go to the superclass, and false is returned
     * only when the superclass declines too.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        String text;
        AudioItem audioItem;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text, in order of preference: the service's now-playing title, then a
                // space and the current item's URL; else this list's current item through
                // buildNowPlayingText; else a generic message with the app name. Example: title X
                // and a URL file U → listening_to(X) + " " + U.
                text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.file;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameRes));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat items take effect only when a playlist exists; passing null as the message
            // means no toast appears.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshPlaylistView can restore it afterwards.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                String event = getAnalyticsEvent();
                String label = getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Stop is sent to the service as an intent built from the service's own stop action
            // and class.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }


    /**
     * The group id chooses the action and the item id carries the playlist position of the pressed
     * row. An item id of -1 or an unknown group goes to the superclass; every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Each sound group first needs system write-settings access. With it, the storage
            // permission step follows; without it, the user is sent to the write-settings screen,
            // and the pending fields carry the request across that trip.
            case RINGTONE_CONTEXT_GROUP_ID:
                if (allowRingtone) {
                    if (canWriteSettings())
                        requestSoundPermission(REQUEST_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                }
                break;
            case NOTIFICATION_SOUND_CONTEXT_GROUP_ID:
                if (allowNotification) {
                    if (canWriteSettings())
                        requestSoundPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                }
                break;
            case ALARM_SOUND_CONTEXT_GROUP_ID:
                if (allowAlarm) {
                    if (canWriteSettings())
                        requestSoundPermission(REQUEST_ALARM_SOUND, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemId);
                }
                break;
            case SHARE_AUDIO_CONTEXT_GROUP_ID:
                // Share builds text from the chosen item; a missing playlist or item shows an
                // error toast instead of starting the share.
                if (allowShare) {
                    Intent intent = null;
                    AudioItem audioItem = null;
                    int errorId = -1;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }

                    if (errorId != -1)
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // trackInfoItem is set before the progress dialog is shown because onPrepareDialog
            // reads it to decide which metadata task to start.
            case TRACK_INFO_CONTEXT_GROUP_ID:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        boolean streaming = track.type.isLiveStream();
                        trackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Both group ids play the track at the pressed position.
            case 14:
            case 15:
                // play
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Stop and pause act only when the position is the service's current track on this
            // same list; any other row sends nothing.
            case 17:
                // stop
                if (audioService != null) {
                    boolean isCurrentTrack = playlist != null && playlist.isSameAs(
                            audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 16:
                // pause
                if (audioService != null) {
                    boolean isCurrentTrack = playlist != null && playlist.isSameAs(
                            audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track the service rewinds, and the cache progress for the track URI
            // is zeroed when a cache service is connected. For another track only the cache
            // progress is zeroed, which needs a connected cache service. The list redraws when
            // either reset happened.
            case 18:
                // reset position
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean isCurrentTrack = playlist.isSameAs(
                            audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(
                                    playlist.getUri(itemId), 0);
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Download-and-play applies only to downloadable, non-live tracks. An AudioService
            // PLAY intent carrying the index, player type, playlist id, manager prefix, title and
            // a PendingIntent that reloads the saved playlist is wrapped in a PendingIntent and
            // handed to the download as its autoplay intent.
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        boolean isPlayable = audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream();
                        if (isPlayable) {
                            // Fresh request codes keep each PendingIntent separate; PendingIntents
                            // whose intents differ only in extras would otherwise be matched to
                            // one existing PendingIntent with the same request code.
                            int playRequestCode = IdGenerator.next();

                            Playlist pl = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent(
                                    "net.mivorio.dev260045.app408352.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
                                    itemId);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app408352.extra.PLAYER_TYPE",
                                    3);
                            if (pl != null)
                                intent.putExtra(
                                        "net.mivorio.dev260045.app408352.extra.PLAYLIST_ID",
                                        pl.id);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio78997_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra(
                                        "net.mivorio.dev260045.app408352.extra.TITLE", title);
                            Intent loadIntent = Radio78997_PlaylistManager.createLoadIntent(
                                    this, "Radio78997_playlist.json");
                            intent.putExtra(
                                    "net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent called = PendingIntent.getService(this,
                                    playRequestCode,
                                    intent, 0);
                            // If no PendingIntent can be obtained, an error toast is shown and
                            // handling ends.
                            if (called != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.file, false,
                                            true, called);
                                } else {
                                    // Without a connected cache service the download is requested
                                    // by starting AudioCacheService with the track URI, the
                                    // autoplay flag and the same autoplay intent.
                                    intent = new Intent(
                                            "net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.file);
                                    intent.putExtra(
                                            "net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", called);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            String event = getAnalyticsEvent();
                            String label = getActivityTitleForAnalytics();
                        }
                    }
                }

                break;
            // Download only: the same eligibility check as above, with autoplay off and no
            // playback intent.
            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        boolean isPlayable = audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream();
                        if (isPlayable) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.file);
                                return true;
                            } else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.file);
                                intent.putExtra(
                                        "net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Cancelling needs a connected cache service; without one, or without a playlist or
            // item, control falls through to the final return true with nothing done.
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.file);
                        return true;
                    }
                }
                break;
            // Deleting falls back to a DELETE intent for AudioCacheService when the cache service
            // is not connected.
            case 19:
                // delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.file);
                            return true;
                        } else {
                            Intent intent = new Intent(
                                    "net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.file);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Play always hands this list to the service and starts its current index. Pause and stop
     * forward the service's actions. Previous and next move within the service when it plays this
     * list, else only move this list's pointer and redraw. The shuffle and repeat indicators cycle
     * modes and show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        String event;
        String label;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                int currentTrack;
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // With no playlist, index 0 is requested.
                currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(
                        "net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
                        currentTrack);
                intent.putExtra(
                        "net.mivorio.dev260045.app408352.extra.PLAYER_TYPE",
                        3);
                startService(intent);
                event = getAnalyticsEvent();
                label = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Uses the service only when it plays this list; with no playlist at all an error
            // toast is shown.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or a null mode
            // counts as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the row position as its item id
     * so onContextItemSelected can find the track. An invalid position adds no entries, and a null
     * item gets a generic header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_CONTEXT_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (allowRingtone) {
            // The ringtone entry also requires telephony; hasPhoneService counts a missing
            // TelephonyManager as present.
            if (hasPhoneService())
                menu.add(RINGTONE_CONTEXT_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (allowNotification) {
            menu.add(NOTIFICATION_SOUND_CONTEXT_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarm) {
            menu.add(ALARM_SOUND_CONTEXT_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare)
            menu.add(SHARE_AUDIO_CONTEXT_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * True when a URL is given and no bad URL is recorded or the URL differs from it. Example:
     * lastBadHtml = U and streamUrl = U → false, so onPrepareDialog shows empty stream info
     * instead of fetching.
     */
    private boolean isNewHtml(String streamUrl) {
        return streamUrl != null && (lastBadHtml == null || !streamUrl.equals(lastBadHtml));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog's OK
     * and cancel both clear showingTrackInfo, so onPrepareDialog and the saved state no longer
     * treat it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch, clears the pending track
                // and removes the dialog so the next request builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing. For the info dialog it fills the view from the trackInfo fields;
     * for the progress dialog it starts the metadata fetch, so showing that dialog is what
     * triggers the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each optional section (heading, divider line and text) is shown only when its field
            // is non-empty and otherwise set to GONE, so no empty block or stray divider is left
            // in the dialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored through post so it runs after the dialog
                        // has laid out the new description; scrolling before layout would not
                        // reach the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use StreamInfoTask2 unless isNewHtml rejects the URL, in which case
            // empty info is shown at once. Other tracks use AssetInfoTask for bundled assets and
            // StreamInfoTask for remote files, both reporting to one listener.
            AudioItem localTrack = trackInfoItem;
            if (localTrack != null) {
                if (localTrack.type.isLiveStream()) {
                    if (isNewHtml(localTrack.file)) {
                        trackInfoItem = localTrack;
                        final AudioItem track = localTrack;
                        StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(new Radio78997TrackInfoCallback(this, track));
                        trackInfoTask = streamInfoTask2;
                        streamInfoTask2.execute(new String[]{localTrack.file});
                    } else {
                        showTrackInfo(localTrack, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = localTrack;
                    final AudioItem track = localTrack;
                    // Same listener serves both the asset and the remote metadata task
                    TrackInfoListener infoListener = new Radio78997TrackInfoListener(this, track);
                    if (localTrack.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = track.file;
                            // Assets sit under the playlist's audioFolder when it is set and
                            // non-empty. Example: folder a and file b.mp3 → openFd("a/b.mp3").
                            String audioFolder = playlist != null ? playlist.audioFolder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                filename = audioFolder + "/" + filename;
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio78997TrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{localTrack.file});
                    }
                }
            } else if (handler != null) {
                // With no pending track the progress dialog is closed and the failure is shown as
                // a toast.
                handler.post(new Radio78997ErrorRunnable(this));
            }

        }
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the key
     * is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable(
                    GETTING_TRACK_INFO_BUNDLE_KEY, trackInfoItem);

        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes equal the REQUEST_* sound constants, so a grant applies the matching
     * RingtoneManager type to pendingTrackIndex. A denial does nothing, and the pending fields are
     * reset afterwards whatever the outcome, even for codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it to the JSON
     * file afterwards. Before the request, a list built with only this screen's name, modes and id
     * is stored as the manager's last playlist. The spinner starts at once and stops when
     * PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio78997_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.name = "Radio78997/radio_playlist_408352_260045_78997";
        exp.expandMode = Playlist.ExpandMode.AUTOMATIC;
        exp.shuffleMode = getPlayMode();
        exp.repeatMode = Playlist.RepeatMode.OFF;
        exp.id = getClass().getName();
        Radio78997_PlaylistManager.setLastPlaylist(exp.build());
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78997_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78997_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78997_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78997_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78997_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or hands it the new list, restores the saved scroll
     * position, then runs any pending auto-play once a service is connected. Returns early when
     * the RecyclerView is not set.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null)
            return;

        final PlaylistAdapter adapter;
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78997);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) a;
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex is written by savePlaylistState into this activity's private preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Example: autoPlayTrack = 2 with the service stopped → playTrack(2). Service playing this
        // or another list → nothing plays, but autoPlayTrack is still reset. With no request
        // pending at all the method returns without touching autoPlayPending.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean preparing = false;
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    preparing = true;
                } else if (audioService.isPaused() && !playingPlaylist) {
                    preparing = true;
                }
                if (preparing)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean preparing = false;
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    preparing = true;
                } else if (audioService.isPaused() && !playingPlaylist) {
                    preparing = true;
                }
                if (preparing)
                    playTrack(0);
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Preferences under a fixed name hold the PLAYLIST_MODE and REPEAT_MODE choices;
     * getPreferences, used for the scroll state, is instead keyed to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; when no row is fully visible, row 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes the preferences before returning, so the state is stored by
                    // the time the pause completes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative ids are ignored; any other id plays that row.
     */
    @Override
    public final void onItemClick(int itemId) {
        if (itemId < 0)
            return;
        playTrack(itemId);
        String event = getAnalyticsEvent();
        String label = getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78997_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Any metadata fetch is cancelled before the service reference is released, so no callback
     * starts dialog work for a destroyed screen.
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

    /**
     * Compares with isSameAs rather than identity, so a reloaded instance of the same list still
     * counts as the one playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null || playlist == null)
            return false;
        Playlist p = audioService.getPlaylist();
        return playlist.isSameAs(p);
    }

    /**
     * A color of -1 leaves the controls' background unchanged, while the text color is applied in
     * either case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * If the menu is not built yet, the request is recorded in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Clears any deferred start as well, so a spinner stopped before the menu existed is not
     * started later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMilliseconds as the
     * MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.action.LOAD",
                null,
                this,
                Radio78997_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78997_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The list reaches the manager through setLastPlaylist, not the intent, so it is set before
     * the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78997.PlaylistManager.action.SAVE",
                null,
                this,
                Radio78997_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78997_playlist.json");
        Radio78997_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing unless the service plays this list. Otherwise it shows the title when the title
     * view has not been looked up yet, shows the position or 0:00, restarts the one-second
     * progress loop while playing, and sets the buttons.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isCurrentPlaylistPlaying())
            return;

        final String NO_TRACK_POSITION = "0:00";
        if (audioService.hasCurrentTrack()) {
            int msec;

            // Writing the title only on a fresh lookup keeps broadcast titles from being
            // overwritten on every refresh; playTrack nulls trackTitleView so the next refresh
            // does rewrite it.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            msec = audioService.getPosition();
            if (msec != -1) {
                setTimeText(TimeFormatter.format(msec));
            } else {
                setTimeText(NO_TRACK_POSITION);
            }
            // Removing before posting keeps at most one pending progressRunnable on the label,
            // however often this method runs.
            if (timeCurrentView != null)
                timeCurrentView.removeCallbacks(progressRunnable);
            if (audioService.isPlaying() && timeCurrentView != null)
                timeCurrentView.postDelayed(progressRunnable, 1000);
        } else {
            setTimeText(NO_TRACK_POSITION);
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Moves the list pointer, then starts playback only if the adapter has an item at that index.
     * The service gets this list and a play intent for the index; trackTitleView is nulled so the
     * next refresh shows the new title.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        RecyclerView.Adapter a = recyclerView.getAdapter();
        // The adapter decides whether the index names a real track; with no adapter nothing plays,
        // although the list's current index has already moved.
        AudioItem track2 = a != null ? (AudioItem) ((PlaylistAdapter) a).getItem(trackIndex) : null;

        if (track2 == null)
            return;

        if (audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra(
                    "net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);

            trackTitleView = null;

            // When not bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls once the bind completes.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is returned.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        else
            return false;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no separate grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Returning from the write-settings screen continues with the storage step only if the grant
     * now exists and a request is still pending; without the grant the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestSoundPermission(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The text is also kept in statusText, which is saved in the bundle and compared against the
     * no-track message by the broadcast handlers.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The label is looked up once and then reused; blinkRunnable and progressRunnable work on this
     * same cached view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * The pause button shows only when playing is true and the service plays this list; otherwise
     * play shows. Example: another screen's list playing → play visible, pause gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (currentPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's text color; when the theme lookup returns 0, textColor keeps
     * its previous value. themedColor is a tint derived from textColor. The play, pause and stop
     * icons and the title and time labels take textColor.
     */
    private void applyThemeColor(int wantTextColor) {
        if (wantTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                wantTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                textColor = wantTextColor;
            }
        } else {
            textColor = wantTextColor;
        }
        themedColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(textColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(textColor);

        img = (ImageView) findViewById(R.id.stop);
        if (img != null)
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sources in order: the stored PLAYLIST_MODE preference, this list's shuffle mode, the
     * service's, then SEQUENTIAL. Enum.valueOf throws if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlayMode() {
        SharedPreferences prefs = getAudioPreferences();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
        if (playMode != null)
            return playMode;
        if (playlist != null)
            return playlist.shuffleMode;
        if (audioService != null)
            return audioService.getShuffleMode();
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void setPlayMode(Playlist.ShuffleMode playMode, String msg) {
        if (playlist != null)
            playlist.shuffleMode = playMode;
        // This local shadows the field; the service's list, when present, gets the same mode, so a
        // separate instance held by the service stays in step.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null)
            playlist.shuffleMode = playMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        playMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Updates the service and this list, then stores REPEAT_MODE. A toast appears only for a
     * non-empty message, so the menu paths pass null and the indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException; the
     * callers here pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int res;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
            break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
            break;
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
            break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index and item, not a live
     * stream, and for ringtones a phone service. Each failure shows a toast and stops; success
     * starts SetRingtoneService with the item, audio folder and sound type.
     */
    private void setTrackAsSound(int trackIndex, final int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Radio78997.this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            // An invalid index leaves item null, which leads to the could-not-get-selected-item
            // toast.
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Radio78997.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(
                        "net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra(
                        "net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra(
                        "net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(Radio78997.this, getString(
                        R.string.error_could_not_get_selected_item),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio78997.this, getString(
                    R.string.error_no_playlist),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages show nothing; the one Toast is created on first use and then only
     * updated.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * On return to an expandable playlist the manager's stored status decides: EXPANDED triggers a
     * new expansion, SAVED a reload with a one-day maximum age, any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio78997_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" with empty parts left out, then appends the file when
     * hasUrl. Example: title T, album A and year Y → "T (A, Y)". Without a title the file alone is
     * used. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                text = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += item.album;
                        if (hasArtist)
                            text += ", " + item.artist;
                        if (hasYear)
                            text += ", " + item.year;
                    } else if (hasArtist) {
                        text += item.artist;
                        if (hasYear)
                            text += ", " + item.year;
                    } else if (hasYear) {
                        text += item.year;
                    }
                    text += ")";
                }
                if (item.hasUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.file;
                }
            } else if (item.file != null && item.file.length() > 0) {
                text = item.file;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. OK opens it for a result handled in onActivityResult; Cancel, dismissal or any
     * other button clears the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        // Write settings permission must be turned on in system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Storage write permission is the second step. Without it, a rationale dialog comes first when
     * the system asks for one, else the permission is requested at once with type as the request
     * code. With it, the sound is set now and the pending fields are cleared. Example:
     * REQUEST_ALARM_SOUND → TYPE_ALARM.
     */
    private void requestSoundPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio78997.this, new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case REQUEST_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
                case REQUEST_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
                case REQUEST_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells the two apart by the button id it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Transfer current playlist pointer to service-provided playlist
    private void transferPlaylistToService(Playlist playlist) {
        // When the service already holds a playlist, this keeps playback on the right track after
        // the list is reloaded or expanded. If the two lists are one object by equals(), nothing is
        // remapped. If they differ but isSameAs() still holds, the current track is taken from the
        // service's list when it agrees with the service's current item. Otherwise it is looked up
        // in the new list, first by item and then by file name. An index of -1 fails isValidIndex,
        // so the new list keeps its own current index. In every case the new instance is handed to
        // the service afterwards.
        if (audioService != null && playlist != null) {
            Playlist ap = audioService.getPlaylist();
            if (ap != null) {
                if (!ap.equals(playlist)) {
                    if (!ap.isSameAs(playlist))
                        return;
                    int currentTrack = ap.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(ap.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        int index = -1;
                        if (item != null) {
                            index = playlist.indexOfItem(item);
                            if (index == -1)
                                index = playlist.indexOfFile(
                                        item.file);
                        }
                        currentTrack = index;
                    }
                    if (playlist.isValidIndex(currentTrack))
                        playlist.setCurrentIndex(currentTrack);
                }
                // The service's playback state is copied onto the new list whenever the service
                // holds a list, including when the two are equal and no track was remapped.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Called by the metadata callbacks with the fetched info. It clears the pending fetch at once,
     * then posts the UI work to the main thread: close the progress dialog, build the title and
     * stream text, reset the other fields and open the info dialog.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String endLine = System.getProperty("line.separator");
                    // An info object identical to TrackInfo2.empty() means no metadata, and only
                    // the track title shows. Otherwise a non-empty song title is added after a
                    // blank line, and the stream text lists online status, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != TrackInfo2.empty()) {
                        trackInfoTitle = "";
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle += track.title + endLine + endLine + info.getSongTitle();
                        else
                            trackInfoTitle += track.title;
                        trackInfoShoutcast = getString(info.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                endLine + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners)) +
                                endLine + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners)) +
                                endLine + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners)) +
                                endLine + getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the track itself, and the scroll offset
                    // starts at the top for fresh info.
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.file);
                }
            });
        }
    }

}
