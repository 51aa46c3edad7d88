/*
 * Shows a radio playlist in a list, drives playback through the bound AudioService and tracks
 * downloaded files through the bound AudioCacheService. On create the playlist is either built
 * straight from the track resource arrays or requested from Radio78991_PlaylistManager, whose
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the playlist field, rebind the adapter
 * and hand the list to the service. AudioService broadcasts keep the title, time, seek bar and
 * play/pause buttons current, but only while the service is playing this activity's playlist.
 * onStart binds the service and registers the local receivers, and onStop unbinds, unregisters,
 * cancels the cache task and saves an expandable playlist. Row taps and context menu entries
 * start, pause, stop, download, share or show info for a track, and the ringtone entries pass
 * through permission dialogs first.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the transport buttons and as the row click and row context menu
 * listener handed to PlaylistAdapter in setupPlaylistView, so every user action on the list is
 * handled here.
 */
public class Radio78991 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Context menu group ids. onCreateItemContextMenu stores the row position as the item id, and
     * onContextItemSelected chooses the action from the group id, so each id must stay unique
     * among these constants.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY_ONLINE = 14;
    private static final int CONTEXT_GROUP_PLAY_LIVE = 15;
    private static final int CONTEXT_GROUP_PAUSE_LIVE = 16;
    private static final int CONTEXT_GROUP_STOP_LIVE = 17;
    private static final int CONTEXT_GROUP_CLOSE_LIVE = 18;
    private static final int CONTEXT_GROUP_DELETE_CACHED = 19;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog; showDialog and removeDialog refer to them by these values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra whenever this activity
     * gives its playlist to the service or starts it.
     */
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * Request code for the system write-settings screen, matched again in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three values serve both as the type argument of setAudioAs and as the permission
     * request code, so onRequestPermissionsResult can map the returned code straight back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Keys for the instance state bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_PENDING_ITEM = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_STREAM_TITLE = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * Key in this activity's getPreferences store for the first fully visible row, written by
     * savePlaylistState and used by setupPlaylistView to scroll back, defaulting to row 0.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static boolean flagEnabled = true;
    protected RecyclerView recyclerView;
    /**
     * Item whose track info is being fetched; set before the progress dialog is shown, cleared by
     * showTrackInfo or a cancel, and saved in the bundle so onPrepareDialog can restart the fetch
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so cancelling the progress dialog can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream uri by isNewHtml; when a stream uri equals this value onPrepareDialog
     * skips the network fetch and shows empty info instead.
     */
    volatile String lastBadHtml;
    protected LinearLayoutManager layoutManager;
    /**
     * This activity's playlist. When the service already holds the same logical playlist this
     * field is replaced with the service's instance, so shuffle, repeat and the current index are
     * then shared by both.
     */
    private Playlist playlist;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAccentColor.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Last text given to setTitleText, whether or not the view existed; saved in the bundle and
     * compared with the no_track string before the title is blanked on stop.
     */
    private String statusText;
    /**
     * Pending ringtone request: -1 in either field means none. The pair survives the rationale
     * dialog, the permission prompt and the settings screen, and each of those paths resets both
     * to -1 when it finishes or is declined.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int iconColor = -536870913;
    private int textColor = -536870913;
    /**
     * serviceBinding is set just before bindService and serviceBound once connected, so onStart
     * and playTrack skip a second bind; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate both the row menu entries and their handlers; with these initial values only the share
     * entry is added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item stays in the options menu and is forced into the action bar;
     * otherwise it is removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick to alternate the time view between shown and hidden.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so runnables posted from info-task callbacks run on the
     * activity's looper where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by
     * whichever of onServiceConnected or setupPlaylistView first sees both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once playlist and service are both ready; onCreate clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * then expands the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true whenever the playlist comes from
     * the manager rather than fixed resources.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * On connect: take the service, refresh the playback views, blink if paused, reconcile the two
     * playlists and run any pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands out the service through serviceRef, whose get() can give null, so
            // later steps check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused service on this playlist makes the time text blink, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // An empty service receives this playlist; a service holding the same logical playlist
            // lends its instance to this activity and the adapter is rebound to it; a service busy
            // with a different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicesPlaylist = audioService.getPlaylist();
                if (servicesPlaylist == null || servicesPlaylist.size() == 0) {
                    // The service doesn't have a playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicesPlaylist)) {
                    // OK to share the same playlist
                    playlist = servicesPlaylist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Plays only when the service is stopped, or paused on another playlist; either
                // way the request is dropped so a later reconnect does not replay it. Example:
                // AutoPlayTrack=3 with the service paused on this same playlist clears the request
                // without calling playTrack.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private CacheLoader statusTask;
    private boolean cacheServiceBound;
    /**
     * On connect the cache service is pointed at the audio cache file and this playlist's cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFile("Radio78991_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            statusTask = null;
        }
    };
    /**
     * Each tick flips the time view between visible and invisible. Started when playback is
     * paused; Preparing, Playing, Stopped and onStop stop it and force the view visible again.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Uses the flag before flipping it: true shows the view and sets false, so the
                // next tick hides it.
                int visible = titleVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visible);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service position once a second; it reposts itself only while isPlaying is true, so
     * a pause or stop ends the loop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String timeText = TimeFormatter.format(pos);
                        setTimeText(timeText);
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Rescheduled on the seek bar when there is one, otherwise on the time
                        // view; refreshPlaybackUi starts the loop on the time view.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String timeText = TimeFormatter.format(pos);
                        setTimeText(timeText);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load triggers an expansion, and expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the same logical playlist as the old one, so the service
                // follows the reload only in those cases.
                boolean fromThisActivity = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The reloaded list replaces the object, so the user's repeat and shuffle choices
                // are carried over from the old one.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist theList = Radio78991_PlaylistManager.getPlaylist();
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service position into the new list and hands it to the service,
                    // rebinds the adapter, then writes the list back through the manager.
                    setPlaylistFromBroadcast(playlist);
                    setupPlaylistView();
                    savePlaylist();

                    if (fromThisActivity) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the list is rebuilt from the resource arrays; the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as PLAYLIST_LOADED without the save, because expandPlaylist
                // already asked the manager to save after expanding; the spinner is hidden even
                // when the manager returns no playlist.
                boolean fromThisActivity = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist theList = Radio78991_PlaylistManager.getPlaylist();
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromBroadcast(playlist);
                    setupPlaylistView();

                    if (fromThisActivity) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                hideRefreshAction();
            }
            else if ("net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't need to do anything here - nothing changed
            }
            else if ("net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name parsed with valueOf, which throws
                // on a name that is not a constant; only ERROR_EXPANDING has an effect, ending the
                // spinner.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Don't do anything
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another player's events never touch these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra holds a PlaybackState name parsed with valueOf. Preparing shows the
            // now-playing text and the pause button, stops blinking and resets the time to 0:00.
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTitleText(nowPlayingText);
                        }
                        updatePlayButtons(true);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        String timeText = "0:00";
                        setTimeText(timeText);
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayButtons(true);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blink.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    // Stopped looks the seek bar up again if it was dropped in onStop, resets time
                    // and progress, shows the play button, and blanks the title unless it already
                    // reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        String timeText = "0:00";
                        setTimeText(timeText);

                        updatePlayButtons(false);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility((View.VISIBLE));
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                String noTrackText = "";
                                setTitleText(noTrackText);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the per-row play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when absent.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String timeText = TimeFormatter.format(pos);
                    setTimeText(timeText);
                }
                else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(pos);
                    setTimeText(timeText);
                }
            }
            else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track; a text arriving while the service is
                // stopped is blanked unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
                ;       // Nothing to do
            }
            else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves the title alone.
                String message = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;           // Nothing to do
            }
            else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action)) {
                ;           // Nothing to do
            }
        }
    }

    /**
     * Reconciles each playlist item's cache state with the files on disk and with the service's
     * current item, returning a Boolean telling onPostExecute whether to redraw the list. The
     * activity field must be set before execute, since every step reads through it, and the work
     * stops early when the task is cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Radio78991 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean anyChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run and apply to every item in the loop.
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The current item is only meaningful when the service plays this playlist;
                    // otherwise AudioItem.empty() is used so isSameAs matches no row.
                    boolean cachingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = cachingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Find out which tracks are cached and adjust their cache state if necessary
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A cached entry is demoted when caching is off or its file is gone.
                            // Example: cached=true but the file was deleted gives
                            // setDownloaded(uri, false) and a redraw.
                            if (cacheItem.cached) {
                                if (!(keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    anyChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                anyChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, a QUEUED entry starts downloading, but only
                            // for downloadable items that are not streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // If this state is set on any item and it is not currently playing, update the state
                                if (!cachingThisPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }
                        }

                        if (cachingThisPlaylist && isCurrentItem) {
                            // Update cache state for this item to reflect the current
                            // playing state - currently playing or currently paused
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    // Streaming
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    // Not streaming
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                // Currently paused
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                // Neither playing nor paused: the state is left as is and no
                                // change is counted.
                                continue;
                            }
                            anyChanged = true;
                        }
                    }
                }
                else {
                    // Find out which tracks are cached and adjust their cache state if necessary
                    int count = activity.playlist.size();
                    // Without the audio service there is no current item, so this loop only
                    // reconciles the cached flag with the files; it neither starts queued
                    // downloads nor touches playing states.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                // A cached entry whose file is still present needs no change and
                                // is not counted.
                                if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            anyChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled run redraws nothing, and an unchanged run skips the redraw.
            Boolean anyChanged = (Boolean)result;
            if (!isCancelled()) {
                if (anyChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Null or empty names, or an unbound cache service, count as absent; otherwise the service
     * maps the name to a path that is checked on disk.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        // The file must exist in the cache directory
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Builds share text from an item: the title with any of artist, album and year in parentheses,
     * then a shareable uri after a space. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". An item with no title uses its uri alone.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // We have a track title - try to fill out the line with other info
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    String extra = trackTitle + " (";

                    if (haveArtist) {
                        extra += trackArtist;
                        if (haveAlbum) {
                            extra += ", " + trackAlbum;
                            if (haveYear) {
                                extra += ", " + trackYear;
                            }
                        }
                        else {
                            if (haveYear) {
                                extra += ", " + trackYear;
                            }
                        }
                    }
                    else {
                        if (haveAlbum) {
                            extra += trackAlbum;
                            if (haveYear) {
                                extra += ", " + trackYear;
                            }
                        }
                        else {
                            if (haveYear) {
                                extra += trackYear;
                            }
                        }
                    }
                    extra += ")";
                    trackTitle = extra;
                }
                result = trackTitle;
                if (item.hasShareableUri()) {
                    String streamTitle = item.uri;
                    if (result.length() > 0) {
                        streamTitle = " " + streamTitle;
                    }
                    result += streamTitle;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The result always passes through the listening_to format, even when it is empty.
        return getString(R.string.listening_to, result);
    }

    /**
     * Runs a set-as-ringtone request once storage write permission is held. Without it the request
     * is parked in the pending fields and either a rationale dialog or the permission prompt is
     * shown, with the type used as the request code so onRequestPermissionsResult can finish it.
     */
    private void setAudioAs(int type, int trackIndex)
    {
        boolean permissionGranted = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        // Save the state so it can be referenced after async call, etc.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (!permissionGranted) {
            // Check if we need to show a rationale for requesting permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                // OK requests the permission using the parked type as request
                                // code; any other button clears the parked request.
                                case Dialog.BUTTON_POSITIVE:
                                    // Request the permission.
                                    ActivityCompat.requestPermissions(Radio78991.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                String message = getString(R.string.file_save_permission_request);
                showRationaleDialog(message, listener, cancelListener);
            }
            else {
                // Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Maps the request type to a RingtoneManager type; an unknown type does nothing, but
            // the pending fields are still cleared.
            switch (type) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the caller's maximum age;
     * PlaylistManagerReceiver handles the loaded or not-loaded result.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent sendIntent = new Intent("net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.action.LOAD", null,
                this, Radio78991_PlaylistManager.class);

        sendIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
                "Radio78991_playlist.json");

        sendIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(sendIntent);
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton; the cancel listener
     * covers back presses and outside taps.
     */
    private void showRationaleDialog(String msg, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Called with fetched info for an item: clears the pending fetch, then on the handler thread
     * closes the progress dialog, fills the track info fields and shows the info dialog, whose
     * onPrepareDialog copies those fields into its views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            Runnable updateUI =
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String streamTitle = "";

                            // TrackInfo2.empty() is compared by identity, so the empty result
                            // takes the plain-title branch.
                            if (info != null && info != TrackInfo2.empty()) {
                                String lineFeed = System.getProperty("line.separator");
                                if (info.getStreamTitle().length() > 0) {
                                    String nowPlaying = item.title;
                                    // A non-empty stream title is appended below the item title
                                    // after two line breaks.
                                    trackInfoTitle = nowPlaying + lineFeed + lineFeed + info.getStreamTitle();
                                }
                                else {
                                    trackInfoTitle = item.title;
                                }

                                // A non-zero status shows as online; listener counts and bitrate
                                // then follow one per line.
                                boolean online = (info.status != 0);
                                String onlineStatus =
                                        getString(online ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline);

                                streamTitle = onlineStatus + lineFeed +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineFeed +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineFeed +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineFeed +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                            }
                            else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast = streamTitle;
                            // These fields are cleared so values from an earlier item are never
                            // shown; onPrepareDialog hides the empty sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewHtml(item.uri);
                        }
                    };
            handler.post(updateUI);
        }
    }

    /**
     * Applies the shuffle mode to both the local and the service playlist, which may be the same
     * object, stores it under PLAYLIST_MODE, and shows msg only when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg)
    {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist servicesPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicesPlaylist != null) {
            servicesPlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, stores it under REPEAT_MODE, and
     * shows msg only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg)
    {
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

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service holds
     * a different logical playlist it is left alone; otherwise the service's current index is
     * copied over, falling back to a search for the current item and then its uri when the index
     * no longer matches.
     */
    private void setPlaylistFromBroadcast(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicesPlaylist = audioService.getPlaylist();
            if (servicesPlaylist != null) {
                if (!servicesPlaylist.equals(playlist)) {
                    if (!servicesPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Try to copy the position from the old playlist to the new one
                    int track = servicesPlaylist.getCurrentTrack();
                    // Example: the service is at track 5 but has moved on to another item; the new
                    // list is searched for that item, then for its uri, and the index is applied
                    // only if valid.
                    if (track == -1 || !AudioItem.isSameItem(servicesPlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            track = newPlaylist.indexOf(selectedItem);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        }
                        else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The new list takes the service's playback state so rows show the right state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html)
    {
        String oldHtml = lastBadHtml;
        if (html != null && !html.equals(oldHtml)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Shows exactly one of play and pause; pause only when playing is requested and the service
     * plays this playlist. Buttons are looked up lazily when not yet cached.
     */
    private void updatePlayButtons(boolean playing)
    {
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the row current, gives the playlist to the service and starts its play action with the
     * index. If the adapter has no item or the service is not bound, only the current index
     * changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        Intent intent = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes refreshPlaybackUi reload the now-playing text, since
            // it only sets the title when this field is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        int messageId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        name = getString(messageId);
        return name;
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78991_activity_title);
    }

    /**
     * Stores a placeholder playlist built by the expander in the manager, then asks it to expand
     * the resource arrays and save the result; the refresh spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent sendIntent = new Intent("net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78991_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio78991/radio_playlist_408352_260045_78991";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio78991_PlaylistManager.setPlaylist(expander.build());

        sendIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78991_track_files);

        sendIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78991_track_titles);

        sendIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78991_track_descriptions);

        sendIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78991_track_types);

        sendIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
                "Radio78991_playlist.json");

        sendIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(sendIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or rebinds it to the current playlist, scrolls to the saved
     * row, then runs any pending autoplay with the same rules as onServiceConnected. Without both
     * a playlist and a service the request stays for the connection callback.
     */
    private void setupPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_radio78991;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int n = -1;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            n = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(n);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicesPlaylist = audioService.getPlaylist();
                boolean sharingPlaylist = playlist.isSamePlaylist(servicesPlaylist);
                boolean serviceStopped = audioService.isStopped();

                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist.
                if (serviceStopped || audioService.isPaused() && !sharingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                Playlist servicesPlaylist = audioService.getPlaylist();
                boolean sharingPlaylist = playlist.isSamePlaylist(servicesPlaylist);
                boolean serviceStopped = audioService.isStopped();

                if (serviceStopped || audioService.isPaused() && !sharingPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Class names of the possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A shared preferences file for the playback modes, separate from the getPreferences store
     * that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the mode from the local playlist, then from the service, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode != null) {
            return mode;
        }

        if (playlist != null) {
            mode = playlist.shuffleMode;
        }
        else if (audioService != null) {
            mode = audioService.getShuffleMode();
        }
        else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), plus the playlist's player state
     * and current track; nothing is written before a layout manager exists.
     */
    private void savePlaylistState()
    {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());

                        int track = playlist.getCurrentTrack();
                        editor.putInt("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reuses one Toast so quick successive messages replace each other instead of queueing.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * False when the service or playlist is missing; otherwise whether they hold the same logical
     * playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false);

    }

    /**
     * The row position becomes each entry's item id so onContextItemSelected can recover it.
     * Invalid positions get no menu, the info entry needs a real item, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        int order = 0;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GROUP_INFO, position, order, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(CONTEXT_GROUP_RINGTONE, position, order, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_GROUP_NOTIFICATION, position, order, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_GROUP_ALARM, position, order, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_GROUP_SHARE, position, order, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // Menus not built with a row position fall through to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only the item is remembered here; onPrepareDialog for the progress dialog starts the
            // actual fetch.
            case CONTEXT_GROUP_INFO:
                if (playlist != null) {
                    AudioItem info_item = playlist.getItem(position);
                    if (info_item != null) {
                        boolean isOnline = !info_item.type.isStream();
                        pendingItem = info_item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null && i.isDownloadable() && !i.type.isStream()) {
                        // A bound cache service is called directly; otherwise an intent starts the
                        // service with the uri and autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(i.uri);
                            return true;
                        }
                        Intent downloadIntent =
                            new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", i.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null) {
                        audioCacheService.cancelDownload(i.uri);
                        return true;
                    }
                }
                break;

            case CONTEXT_GROUP_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(i.uri);
                            return true;
                        }
                        Intent deleteIntent =
                            new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                        deleteIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", i.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null && i.isDownloadable() && !i.type.isStream()) {
                        // Builds a PendingIntent that would play this row through the audio
                        // service, carrying the playlist id, manager prefix, title and a second
                        // PendingIntent that reloads the playlist file. Each gets its own request
                        // code from IdGenerator so they remain distinct, and both go to the cache
                        // service with the download.
                        final int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String pendingTitle = i.title;
                        final PendingIntent autoplayIntent;
                        Intent audioIntent =
                            new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null,
                            this, AudioService.class);

                        audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (p != null) {
                            audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", p.id);
                        }
                        audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio78991_PlaylistManager.getPrefix());
                        if (pendingTitle != null && !pendingTitle.isEmpty()) {
                            audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", pendingTitle);
                        }

                        Intent loadIntent = Radio78991_PlaylistManager.createLoadIntent(this,
                                "Radio78991_playlist.json");

                        PendingIntent loadPlaylistIntent =
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0);

                        audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        autoplayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

                        // A null PendingIntent ends in an error toast instead of a download.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(i.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent autoplayServiceIntent =
                                    new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                                autoplayServiceIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", i.uri);
                                autoplayServiceIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                autoplayServiceIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(autoplayServiceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case CONTEXT_GROUP_PLAY_ONLINE:
            case CONTEXT_GROUP_PLAY_LIVE:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is current in the service's playing
            // playlist.
            case CONTEXT_GROUP_PAUSE_LIVE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                    return true;
                }
                break;
            case CONTEXT_GROUP_STOP_LIVE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                    return true;
                }
                break;
            // Resets the saved position: for the current row of the service's playlist the service
            // position too, and for any row the cache progress when the cache service is bound.
            // The list redraws only when something changed.
            case CONTEXT_GROUP_CLOSE_LIVE:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // The playlist is still the same and this track is current
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // On API 23 and up, write-settings access is checked first; without it the settings
            // dialog is shown and onActivityResult later resumes the same request.
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioAs(REQUEST_WRITE_STORAGE_RINGTONE, position);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, position);
                        return true;
                    }
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioAs(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                        return true;
                    }
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioAs(REQUEST_WRITE_STORAGE_ALARM, position);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, position);
                        return true;
                    }
                }
                break;
            // Shares the row's now-playing text as plain text, or shows an error toast when there
            // is no playlist or item.
            case CONTEXT_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(position);
                        if (i != null) {
                            String message = buildNowPlayingText(i);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break without acting still report the item as handled.
        return true;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void setTitleText(String newText)
    {
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    private void setTimeText(String newText)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(newText);
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it is set before the save is
     * started; the PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylist()
    {
        Intent sendIntent = new Intent("net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.action.SAVE", null,
                this, Radio78991_PlaylistManager.class);
        sendIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
                "Radio78991_playlist.json");

        Radio78991_PlaylistManager.setPlaylist(playlist);
        startService(sendIntent);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Needs mounted external storage and a valid row. Live streams are refused, a ringtone also
     * needs telephony, and the item, folder and type are then handed to SetRingtoneService.
     */
    private void setAsRingtone(int position, int type)
    {
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone needs a device with telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * With -1 the icon color comes from the toolbar theme's text color; otherwise the given color
     * is used. Play, pause and stop icons are tinted with SRC_IN and the title and time text take
     * the same color. With -1 and no toolbar theme, iconColor keeps its previous value.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else {
            iconColor = color;
        }
        textColor = iconColor;

        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            int secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), iconColor);
            textColor = secondaryColor;
        }

        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(iconColor);
        }
        titleTextView = (TextView) findViewById(R.id.time_current);
        if (titleTextView != null) {
            titleTextView.setTextColor(iconColor);
        }

        iconView = (ImageView)findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background color of -1 leaves the controls background unchanged; the icon color is always
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int iconColor)
    {
        if (bgColor != -1) {
            toolbarColor = (int)(bgColor & 0xffffffffL);
            LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }

    /**
     * Registers each receiver only when it is not already held, so repeated onStart calls cannot
     * double-register; removeLocalReceivers undoes this in onStop. localBroadcastManager must
     * already have been set in onCreate.
     */
    private void setupLocalReceivers()
    {
        // Setup receiver for player state changes
        if (audioServiceReceiver == null) {
            IntentFilter filter1 = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            filter1.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter1.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            filter1.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            filter1.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter1);
            }
        }

        // Setup receiver for set ringtone results
        if (ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter2);
            }
        }

        // Setup playlist receiver for playlist loading, saving, etc. results
        if (playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("net.mivorio.dev260045.app408352.Radio78991.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter3);
            }
        }
    }

    private void removeLocalReceivers()
    {
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Before API 23 no runtime check exists, so writing settings counts as permitted.
     */
    private boolean canWriteSettings()
    {
        boolean permitted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                permitted = false;
            }
        }

        return permitted;
    }

    /**
     * Parks the request, explains the need, and on OK opens the system write-settings screen for
     * this package; declining or cancelling clears the parked request.
     */
    private void requestWriteSettingsPermission(int type, final int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case Dialog.BUTTON_POSITIVE:
                            // Open the screen to allow permission grant.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            };

        String rationale = getString(R.string.write_settings_permission_request);
        showRationaleDialog(rationale, listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // Access granted: the parked request is retried through setAudioAs, which may still
            // ask for storage permission. Denied: the parked request is dropped.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setAudioAs(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone type, so each granted code finishes the parked row with its
     * RingtoneManager type. The parked request is cleared after every result, including codes
     * passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and the list, restores saved
     * state, then picks the playlist source: wait for a manager already at work, build a fixed
     * list from resources, or ask the manager to load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78991_activity_title);

        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout.
            audioControlsStub.setInflatedId(View.NO_ID);
            View musicControls = audioControlsStub.inflate();
            // Hides the stub when inflation gives no view.
            if (musicControls == null) {
                audioControlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        // A pending info fetch counts as restoring track info, which shortens the load age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_PENDING_ITEM);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_STREAM_TITLE);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);                   // Restore last-known status text
            }

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_REFRESH_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already busy, a fresh start only decides from the resources whether
        // the list is expandable; the spinner is shown if the manager is expanding.
        if (Radio78991_PlaylistManager.isLoading(this)) {
            // The manager is loading or expanding
            if (savedInstanceState == null) {
                boolean hasUrls = Playlist.isExpandable(this,
                        R.array.Radio78991_track_types, R.array.Radio78991_track_files);

                needRefreshAction = playlistExpandable = hasUrls;
            }

            if (Radio78991_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // No saved playlist yet - see what playlist resources exist
            boolean hasUrls = Playlist.isExpandable(this,
                    R.array.Radio78991_track_types, R.array.Radio78991_track_files);

            playlistExpandable = hasUrls;

            if (!hasUrls) {
                // No urls - must be a fixed offline playlist - load it directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio78991/radio_playlist_408352_260045_78991";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio78991_track_files, R.array.Radio78991_track_titles,
                        R.array.Radio78991_track_descriptions, R.array.Radio78991_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                // Built synchronously, so the list is shown at once without any manager broadcast.
                playlist = resourceExpander.build();

                setupPlaylistView();
            }
            else {
                needRefreshAction = true;
                // Normally accepts a saved list up to 86400000 ms (24 hours) old; passes 0 while a
                // track info dialog is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.show(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the icon and text colors from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onStart()
    {
        // Binds with the START action unless a bind is done or under way, registers the receivers
        // and refreshes the playback views.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        Intent intent;

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        setupLocalReceivers();
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written out before the activity goes to the background, unless
        // the manager is saving or expanding.
        if (playlistExpandable && !Radio78991_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only when connected and clears both flags so onStart binds afresh.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        removeLocalReceivers();

        // Stops blinking and the progress loop and leaves the time visible; the cached views are
        // cleared so they are looked up again on return.
        blinkController.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Expands the refresh item right away when it exists; otherwise startProgressWhenReady defers
     * this to onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        boolean start = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start = false;                // Menu item already exists, no need to wait for onCreateOptionsMenu()
        }
        startProgressWhenReady = start;
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates only when the service plays this playlist. An active service sets the time (0:00 for
     * -1), sets the title when the view is not yet cached, and restarts the once-a-second loop
     * while playing, removing any queued run first so only one loop runs.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String timeText;
                if (pos != -1) {
                    timeText = TimeFormatter.format(pos);
                }
                else {
                    timeText = "0:00";
                }
                setTimeText(timeText);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {

            // Inflates the info layout once and keeps it in trackInfoView; OK and cancel both
            // clear showingTrackInfo, so a later save does not restore the dialog.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(Radio78991.this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder oneButton = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return oneButton.create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running fetch and removes the dialog so it is recreated
                // next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section's heading, divider and text are shown when its field is non-empty
                // and hidden otherwise; a missing title shows track_has_no_title.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView t = null;
                String s = null;
                View v = null;
                View v2 = null;

                t = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    s = trackInfoTitle;
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.track_has_no_title);
                    }
                    t.setText(s);
                }

                v = (View)trackInfoView.findViewById(R.id.artist_heading);
                v2 = (View)trackInfoView.findViewById(R.id.artist_line);
                t = (TextView)trackInfoView.findViewById(R.id.artist_text);
                s = trackInfoArtist;
                if (s != null && s.length() != 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(s);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                v = (View)trackInfoView.findViewById(R.id.album_heading);
                v2 = (View)trackInfoView.findViewById(R.id.album_line);
                t = (TextView)trackInfoView.findViewById(R.id.album_text);
                s = trackInfoAlbum;
                if (s != null && s.length() != 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(s);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                v = (View)trackInfoView.findViewById(R.id.year_heading);
                v2 = (View)trackInfoView.findViewById(R.id.year_line);
                t = (TextView)trackInfoView.findViewById(R.id.year_text);
                s = trackInfoYear;
                if (s != null && s.length() != 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(s);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                v = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                s = trackInfoShoutcast;
                if (s != null && s.length() != 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(s);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                v = (View)trackInfoView.findViewById(R.id.description_heading);
                v2 = (View)trackInfoView.findViewById(R.id.description_line);
                t = (TextView)trackInfoView.findViewById(R.id.description_text);
                s = trackInfoDescription;
                if (s != null && s.length() != 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(s);
                        t.setVisibility(View.VISIBLE);

                        // Posting waits until the view is laid out so the restored scroll offset
                        // can be applied.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // The fetch starts when the progress dialog is prepared, so it also restarts when the
            // dialog comes back after recreation. With no pending item a failure runnable is
            // posted instead.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Radio78991ToastFailure(this));
                    }
                    break;
                }

                // A stream uri unequal to lastBadHtml is queried with StreamInfoTask2; an equal
                // one shows empty info at once.
                if (item.type.isStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask2.ResultCallback callback = new Radio78991TrackInfoResultCallback(this, item);

                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;

                    TrackInfoListener callback = new Radio78991TrackInfoListenerImpl(this, item);
                    // Asset uris are prefixed with the playlist folder when it is non-empty; if
                    // the file cannot be opened the fetch is dropped and a fallback runnable shows
                    // the item's own data.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                Runnable updateUI =
                                        new Radio78991TrackInfoFallback(this, item);
                                handler.post(updateUI);
                            }
                        }
                    }
                    else {
                        // Any other non-stream item is queried by uri with StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll position and current track each time the activity leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()    {
        // Set true here and false in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(BUNDLE_PENDING_ITEM, pendingItem);
        }
        savedInstanceState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_STREAM_TITLE, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(BUNDLE_REFRESH_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);

        // Save the text of the current song's title
        savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The same checks and setShowAsAction call repeat; the net effect is an always-shown share
        // icon.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for a manager-backed playlist, and a spinner requested earlier
        // is started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            // Saves the list position before re-expanding so the list returns to the same row.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Shuffle items leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_off:  {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:  {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Builds share text from the active service (listening_to with the now-playing title,
            // then a shareable uri), else from the local current track, else listening_to with the
            // app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && (audioService.isActive())) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentTrack() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Not used
    }

    /**
     * For an expandable playlist, the manager's last status decides: EXPANDED triggers a fresh
     * expansion and SAVED a reload accepting a list up to 86400000 ms old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus pl_status = Radio78991_PlaylistManager.getStatus(this);
            if (pl_status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (pl_status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Gives the playlist to the service and plays its current track; without a
                // playlist the index sent is 0.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentTrack();
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        startService(playIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                        startService(stopIntent);
                    }
                    break;

                // When the service plays this playlist the previous action goes to it; otherwise
                // only the local cursor moves and the list redraws.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent rewindIntent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());

                        startService(rewindIntent);
                    }
                    else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                // Same split as previous: the service skips ahead, or the local cursor advances
                // manually.
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent ffIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());

                        startService(ffIntent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                {
                    // Toggles between sequential and shuffle and shows the new state in a toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                    // the cycle starts from OFF.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }
}
