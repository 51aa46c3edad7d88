/*
 * Runs a radio playlist screen. It builds or loads the track list, works with AudioService for
 * playback and with AudioCacheService for cached files, and mirrors the player's state in the
 * play, pause and stop buttons, the title line and the time label. Playlist loading and expansion
 * run in Radio79014_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver; playback changes arrive through AudioServiceReceiver. The activity's
 * playlist and the service's playlist are compared with isSameAs, and both that receiver and
 * refreshPlaybackUi act only when they match. The playback binding and all three receivers are set
 * up in onStart and torn down in onStop, so broadcasts reach this screen only while it is started.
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
 * Serves as the click listener for the transport buttons and as both the row-click and the
 * context-menu listener for PlaylistAdapter, which is why refreshTrackList passes this activity to
 * the adapter three times.
 */
public class Radio79014 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog dialogs: 3 is the indeterminate
     * progress dialog shown while track metadata is fetched, and 2 is the result dialog that
     * replaces it through showTrackInfo.
     */
    private static final int DIALOG_VIEW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateItemContextMenu stores the row position as the menu item id,
     * and onContextItemSelected dispatches on the group id and reads the row back from the item
     * id. onCreateItemContextMenu adds entries only for groups 1, 2, 3, 4 and 6;
     * onContextItemSelected also handles the remaining groups when a menu item carries them.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_DOWNLOADED = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_REMOVE_DOWNLOAD = 13;
    private static final int MENU_GROUP_GOTO_TRACK = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * -1 means the theme color has not been read yet; onCreate fills it from
     * AppInfo.getThemeColor, and the share fallbacks pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * Background color taken from onToolbarSwatchReady and applied to the music controls layout.
     */
    private int toolbarColor;

    /**
     * Request code 1, 2 or 3 (ringtone, notification sound, alarm) and the row index of a ringtone
     * action that is waiting on a permission answer. Both are -1 when nothing is pending and are
     * reset to -1 once the request is answered, cancelled or carried out, so a late answer cannot
     * act on a stale row.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Created in onCreate; layoutManager is also used to save the first fully visible row under
     * "listIndex" and to scroll back to it in refreshTrackList.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view cannot be found, saved
     * as "StatusText", and compared with the no_track string to decide whether the title should be
     * blanked.
     */
    private String statusText;
    /**
     * These views are looked up lazily with findViewById and cached. onStop clears trackTitleView
     * and seekBar so they are looked up again after the screen returns, and a null trackTitleView
     * also tells refreshPlaybackUi to fetch the title from the service.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Receivers are registered in onStart and unregistered in onStop; a null receiver field means
     * it is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for the result dialog and reused by onPrepareDialog to fill its
     * rows and by onSaveInstanceState to read its scroll position.
     */
    private View trackInfoView;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the same toast
     * instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Starting colors for the control icons and labels; applyToolbarTheme overwrites both.
     */
    private int controlColor = 0xdfffffff;
    private int controlTint = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. serviceBindingRequested stops onStart and playTrack from calling bindService
     * again while a bind is already in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingRequested = false;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; most playback actions
     * do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Set only through cacheConnection. While audioCacheService is null, the cache menu actions
     * start AudioCacheService with intents instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Decide which context-menu entries appear, and are checked again when an entry is chosen.
     * With these initial values, only sharing is offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Current phase of the blinking time label; the blinker flips it on each tick.
     */
    private boolean labelBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * showTrackInfo and the error paths of onPrepareDialog use it to change dialogs from task
     * callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * The list this screen shows. It may be replaced by the service's own instance when the two
     * are the same list, so that both share the current index and state.
     */
    private Playlist playlist;
    private int initialRotation = -1;
    /**
     * Row to play from the "AutoPlayTrack" launch extra, or -1. It is used once, by whichever of
     * onServiceConnected or refreshTrackList first has both a playlist and a service, and is then
     * reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader pendingLoader;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * True when refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu then shows the progress once the refresh item can be found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu item whose expanded action view serves as the progress indicator; null until
     * the menu is created or when refresh is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track info result dialog is open; its buttons clear it, and it is saved so a
     * recreated screen knows the dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It decides whether
     * onCreate loads the list through the playlist manager or builds it locally, and whether
     * onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Item whose metadata is being fetched. It is saved as "GettingTrackInfo" so a fetch
     * interrupted by recreation can restart when the progress dialog is prepared again.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri for which isNewHtml returns false, so onPrepareDialog shows empty info instead of
     * fetching it again. Declared volatile so a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * Links this screen to AudioService and reconciles the two playlists once the binding is up.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // If the binder's reference yields null, audioService stays null and the playlist
            // steps below are skipped.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Done first so the controls reflect a session that was already running before this
            // screen bound.
            refreshPlaybackUi();
            // A paused session of this list makes the time label blink, just as a Paused broadcast
            // does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty list that isSameAs ours, adopt the
            // service's instance so the index and state are shared, and point the adapter at it.
            // If the service holds no list or an empty one, it is given ours. A different
            // non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                }
                // The launch row is played only when the service is stopped, or is paused on a
                // different list, so a session already running on this list is not restarted.
                // Example: AutoPlayTrack=2 and a stopped service lead to playTrack(2); then both
                // autoplay markers are cleared and the early return skips the track-0 fallback
                // below.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Fallback that starts the first row when autoplay was requested without a
                // specific track.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Gives the cache service its current file name and then has it load this screen's own cache
     * file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio79014_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader tied to the lost cache service is discarded with the binding.
            pendingLoader = null;
        }
    };

    // Toggles the visibility of the time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the label between visible and invisible; BlinkTimer sets the pace, and
        // stopBlinking forces the label back to visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (labelBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelBlinkVisible = !labelBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. A position of -1 means none is
     * known and shows "0:00". The runnable schedules itself again only while isPlaying is true, so
     * the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                } else {
                    // With -1, ProgressBar clamps the value to its minimum, so the bar rests at
                    // the start.
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Update again in one second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a seek bar only the time label is updated, and the label's own message
                // queue carries the one-second repeat.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * When true, the first point with both a playlist and a service starts the first row. onCreate
     * resets it, and it is cleared once it has been handled.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is torn down for
     * a configuration change, and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Text shown by the track info dialog. setTrackInfo fills it and the saved state carries it
     * across recreation; onPrepareDialog hides any row whose field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Builds the "listening to" text for a track. An item without a title falls back to its uri
     * alone, with no details. With a title, the non-empty album, artist and year are joined in
     * parentheses, and URL items get their uri appended. Example: title "News", no album, artist
     * "X", year "2001" gives "News (X, 2001)"; a URL item with uri U gives "News (X, 2001) U".
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                boolean haveAlbum = item.album != null && item.album.length() > 0;
                boolean haveArtist = item.artist != null && item.artist.length() > 0;
                boolean haveYear = item.year != null && item.year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += item.album;
                        if (haveArtist) {
                            title += ", " + item.artist;
                        }
                        if (haveYear) {
                            title += ", " + item.year;
                        }
                    } else if (haveArtist) {
                        title += item.artist;
                        if (haveYear) {
                            title += ", " + item.year;
                        }
                    } else if (haveYear) {
                        title += item.year;
                    }
                    title += ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
        }
        // Even empty text goes through the listening_to format, so the result always carries that
        // resource's wording.
        return getString(R.string.listening_to, text);
    }

    /**
     * Scroll offset of the info dialog. It is captured in onSaveInstanceState, restored in
     * onCreate, reset to 0 for each new result, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Second step of a ringtone action, reached once write-settings access is confirmed. Request
     * codes 1, 2 and 3 map to ringtone, notification and alarm. The pending fields are stored
     * first, because the permission answer arrives later in onRequestPermissionsResult and needs
     * the row.
     */
    private void startSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first; OK
            // requests the storage permission with the stored code, and Cancel or back clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener confirmDialogCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnClickListener confirmDialogClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes:
                                ActivityCompat.requestPermissions(Radio79014.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            // A negative answer falls through to default and clears the pending
                            // request, the same as any other button.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), confirmDialogClickListener, confirmDialogCancelListener);
            } else {
                // Without a rationale, the storage permission is requested straight away; the
                // answer comes to onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission already granted: set the sound at once. Codes other than 1 to 3 do
            // nothing, but the pending fields are still cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list, giving a maximum age in milliseconds.
     * onCreate passes 0 when restoring an open info dialog or a pending fetch, and otherwise
     * 86400000 ms, which is 24 hours. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the second leads to refreshPlaylist rebuilding the list from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio79014.PlaylistManager.action.LOAD", null, this, Radio79014_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio79014_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id; back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ends a metadata fetch. The fetch state is cleared at once, and the dialog swap runs on the
     * handler: the progress dialog is removed, the text stored, the scroll reset, and the result
     * dialog shown. The text must be stored before showDialog because showDialog triggers
     * onPrepareDialog, which reads it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_VIEW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Turns the fetched info into dialog text. Without usable info, only the item title is shown.
     * Otherwise, a non-empty stream title is added after a blank line (title "Jazz" and stream
     * title "Live" give "Jazz", an empty line, then "Live"), and the stream statistics form one
     * line each. A non-zero streamStatus reads as online. Artist, album and year are always
     * cleared, so their rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + separator + separator + info.getStreamTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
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
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is playing this list; the early return keeps pause visible in that case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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

    /**
     * False when there is no cache service or the name is null or empty; otherwise it checks for
     * the file at the path the cache service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the service's place in
     * it. If the service holds the very same list object, only the player state is copied. If the
     * service plays a different list that is not isSameAs the new one, the method returns and
     * leaves the service alone. If the service holds no list, the new one is simply handed over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                if (!playingPlaylist.equals(playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if it still points at the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item and then by uri. Example: the old index is 4, but the playing track
                    // sits at row 6 of the new list, so indexOf yields 6 and row 6 becomes
                    // current.
                    int currentTrack = playingPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areEqual(playingPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentTrack = newPlaylist.indexOf(playingItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(playingItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied whenever the service held a list, so rows keep
                // showing playing or paused after the swap.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Forces the label visible, because the blink may have stopped on its invisible phase; nothing
     * happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks up the seek bar if needed, then puts it and the time label back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Asks SetRingtoneService to install a track as a ringtone, notification sound or alarm.
     * Checks run in this order: external storage mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and, for ringtones only, the device has telephony. Each
     * failure shows its own toast and stops. The service answers with broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Makes the row current and starts it. The index is set even if playback cannot start. The
     * play intent is sent only when the adapter has an item at that row and the service is
     * connected. When the service is not bound, the same intent is used to bind, and the UI
     * refresh then happens in onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi set the title from the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindingRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it can be saved and used again
     * later.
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
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException. setRingtone receives only the three types that startSetRingtone
     * and onRequestPermissionsResult pass to it.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save the result. The
     * expander added to it has no tracks, unlike the one in onCreate; it carries the name, id,
     * current shuffle order and repeat OFF, and the manager gets the file, title, description and
     * type array ids. The manager answers with PLAYLIST_EXPANDED, whose handler hides the progress
     * shown here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio79014.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio79014_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio79014/radio_playlist_408352_260045_79014";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio79014_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio79014_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio79014_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio79014_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio79014_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio79014_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the current list to the adapter, creating the adapter the first time, and scrolls to
     * the saved "listIndex" (default 0). Then it handles a pending autoplay with the same rule as
     * onServiceConnected: && binds tighter than ||, so a row starts when the service is stopped,
     * or is paused on another list.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio79014));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Nothing to start; autoPlayPending stays as it is.
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only when both a playlist and a service exist, so an autoplay request waits
            // until both are present.
            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file for shuffle and repeat modes, written by setShuffleMode and
     * setRepeatMode. It is separate from the activity's own getPreferences file, which holds the
     * list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * mode starts as null, so the block always runs: the playlist's shuffle mode wins, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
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

    /**
     * Saves the first fully visible row, the player state and the current index. NO_POSITION (-1,
     * no row fully visible) is stored as 0, and commit writes synchronously. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * From API 23 (M), changing system sounds needs a user grant that Settings.System.canWrite
     * reports; below that level it is treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio79014_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * 50 is the request code used for the write-settings screen in requestWriteSettingsPermission.
     * resultCode is not consulted; access is read back from canWriteSettings. If access is now
     * granted and a request is pending, the storage step follows; if not, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands our list to the service and asks it to
     * play the current index, or 0 without a list. Pause and stop send the matching service
     * actions. Each of these does nothing while the service is not connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (viewId == R.id.prev) {
                // If the service is playing this list, previous and next go through the service.
                // Otherwise only our list's cursor moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
                // SEQUENTIAL switches back to it.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing list or repeat mode counts as OFF, so repeat cycles OFF, then
                // ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Sets up the controls and the list, restores saved dialog and status state, reads the
     * autoplay extra, and then obtains the playlist. If the manager is idle, an expandable list is
     * loaded through it, and any other list is built from resources here. If the manager is
     * already busy, its result broadcast is left to fill the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio79014_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of giving it a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip relayout when items
        // change.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        // Set when restoring an open info dialog or a pending fetch; the load then asks for a
        // maximum age of 0 instead of a day.
        boolean haveKnownPlaylist = false;
        Bundle extras = savedInstanceState;
        if (extras != null) {
            showingTrackInfo = extras.getBoolean("ShowingTrackInfo");
            haveKnownPlaylist = showingTrackInfo;
            lastBadHtml = extras.getString("LastBad7Html");
            trackInfoItem = (AudioItem) extras.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveKnownPlaylist = true;
            }
            trackInfoTitle = extras.getString("TrackInfoTitle");
            trackInfoAlbum = extras.getString("TrackInfoAlbum");
            trackInfoArtist = extras.getString("TrackInfoArtist");
            trackInfoYear = extras.getString("TrackInfoYear");
            trackInfoShoutcast = extras.getString("TrackInfoShoutcast");
            trackInfoDescription = extras.getString("TrackInfoDescription");
            trackInfoScrollY = extras.getInt("TrackInfoScrollY", 0);
            statusText = extras.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = extras.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = extras.getBoolean("NeedRefreshAction");
            playlistExpandable = extras.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Radio79014_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio79014_track_types,
                    R.array.Radio79014_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start gives 86400000 ms (24 h); restoring an open info dialog
                // gives 0.
                long maxAgeMillis = showingTrackInfo || haveKnownPlaylist ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays, so
                // refreshTrackList can show them immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio79014/radio_playlist_408352_260045_79014";
                Playlist.PlaylistExpander tracks = expander
                        .addTracks(this,
                                R.array.Radio79014_track_files,
                                R.array.Radio79014_track_titles,
                                R.array.Radio79014_track_descriptions,
                                R.array.Radio79014_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshTrackList();
            }
        } else {
            // On recreation these flags were restored from the saved state; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio79014_track_types,
                        R.array.Radio79014_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running from before keeps its progress indicator visible.
            if (Radio79014_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Override default behavior and route volume control keys to the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);

        // Rotation at creation, recorded in initialRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Apply the default control colors
        applyToolbarTheme(-1);
    }

    /**
     * True only when both exist and the service's list isSameAs ours.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before the menu exists the request is only remembered, and onCreateOptionsMenu shows it
     * later; afterwards the refresh item's action view is expanded as a spinner.
     */
    private void showRefreshProgress() {
        startProgressWhenReady = refreshMenuItem == null;
        if (!startProgressWhenReady) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the spinner if the menu exists and always clears the pending request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls up to date with the service when it is playing this list; otherwise it
     * leaves them as they are. The title is fetched only when the title view is not cached, as
     * after playTrack or onStop.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    setTimeText((position != -1) ? TimeFormatter.formatTime(position) : "0:00");
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Update again in one second
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The list is published to the manager before the SAVE request is sent, so the manager saves
     * this screen's current list to the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio79014.PlaylistManager.action.SAVE", null, this, Radio79014_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio79014_playlist.json");
        Radio79014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu, using the row position as each item id so onContextItemSelected can
     * recover the row. The track info entry appears only when the row has an item. Ringtone also
     * needs telephony, and each other entry needs its enable flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches row menu actions by group. An item id of -1 carries no row and goes to the
     * superclass. Most branches return true themselves; only play, goto and play-downloaded fall
     * through to the shared ending.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case MENU_GROUP_RINGTONE:
                // Each sound action is checked against its flag again, then goes through the
                // write-settings grant (requested first if missing) before the storage step in
                // startSetRingtone.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            // Shares the row's description as plain text. The fallback only applies if the
            // formatted text is empty; then it names the app.
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(Radio79014.this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
                return true;

            // Only the item is recorded here; the progress dialog's onPrepareDialog starts the
            // actual fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case MENU_GROUP_GOTO_TRACK:
            case MENU_GROUP_PLAY:
                playTrack(position);
                break;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing; other rows do nothing.
            case MENU_GROUP_PAUSE_TRACK:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            // For the service's current row, the service position and the cached position are both
            // reset to 0. For any other row, only the cached position is reset, and only while the
            // cache service is connected. The rows are redrawn when something changed.
            case MENU_GROUP_RESET_POSITION:
                boolean updateList = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        updateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Live streams and non-downloadable items are skipped. The download goes straight to a
            // connected cache service, or otherwise through a DOWNLOAD intent with autoplay off.
            case MENU_GROUP_DOWNLOAD:
                if (playlist == null) {
                    return true;
                }
                AudioItem toCache = playlist.getItem(position);
                if (toCache == null || !toCache.isDownloadable() || toCache.type.isLiveStream()) {
                    return true;
                }
                if (audioCacheService != null) {
                    audioCacheService.startDownload(toCache.uri);
                } else {
                    final Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", toCache.uri);
                    downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            // Downloads the row and then plays it. The play intent carries the row, the player
            // type, the playlist id, the manager prefix, the title when present, and a pending
            // load intent, and it is wrapped in a PendingIntent that the cache service fires once
            // the download is done.
            case MENU_GROUP_PLAY_DOWNLOADED:
                if (playlist == null) {
                    return true;
                }
                AudioItem toPlay = playlist.getItem(position);
                if (toPlay == null || !toPlay.isDownloadable() || toPlay.type.isLiveStream()) {
                    return true;
                }
                // Each PendingIntent gets a fresh request code from IdGenerator. Intents that
                // differ only in extras count as equal, and with flags 0 an existing match would
                // be returned unchanged, so fresh codes make each one carry its own extras.
                int idToDownload = IdGenerator.nextId();
                Playlist downloadedPlaylist = playlist;
                String trackTitle = toPlay.title;
                final Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                if (downloadedPlaylist != null) {
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", downloadedPlaylist.id);
                }
                intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio79014_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty()) {
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", trackTitle);
                }
                final Intent loadIntent = Radio79014_PlaylistManager.createLoadIntent(this, "Radio79014_playlist.json");
                intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                final PendingIntent intentToDownload = PendingIntent.getService(this, idToDownload, intent, 0);
                if (intentToDownload != null) {
                    if (audioCacheService != null) {
                        audioCacheService.download(toPlay.uri, false, true, intentToDownload);
                    } else {
                        final Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", toPlay.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", intentToDownload);
                        startService(downloadIntent);
                    }
                } else {
                    // Without a PendingIntent there is nothing to start after the download, so the
                    // download is not begun.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                break;

            // Cancelling a download needs a connected cache service; without one the request is
            // dropped.
            case MENU_GROUP_REMOVE_DOWNLOAD:
                if (playlist == null || audioCacheService == null) {
                    return true;
                }
                AudioItem toRemoveCache = playlist.getItem(position);
                if (toRemoveCache == null) {
                    return true;
                }
                audioCacheService.cancelDownload(toRemoveCache.uri);
                return true;

            // Removes the cached file through a connected cache service, or otherwise through a
            // DELETE intent.
            case MENU_GROUP_DELETE_CACHE:
                if (playlist == null) {
                    return true;
                }
                AudioItem toDeleteCache = playlist.getItem(position);
                if (toDeleteCache == null) {
                    return true;
                }
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(toDeleteCache.uri);
                } else {
                    final Intent deleteCacheIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteCacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", toDeleteCache.uri);
                    startService(deleteCacheIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the play, goto and play-downloaded groups.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Creates the two track info dialogs. The result dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog; both OK and cancel clear showingTrackInfo so it is not
     * saved as open. Cancelling the progress dialog cancels the running fetch and removes the
     * dialog so it is built fresh next time; with no task running, cancel does nothing extra.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_VIEW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
                {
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
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * The share item is always shown in the action bar with its icon, or removed when sharing is
     * off. The refresh item is kept only when needRefreshAction is set, and a progress request
     * that came in before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding already happened in
     * onStop.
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
     * Items that end with result false go on to the superclass. This includes both shuffle items,
     * which are still applied here first, and repeat items chosen when no list is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            // This item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The scroll position and state are saved before the list is rebuilt, so
            // refreshTrackList can scroll back afterwards.
            case R.id.refresh:
                savePlaylistState();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.share:
                {
                    // The service's now-playing text is preferred whenever it has a current track,
                    // unless it is the no_track placeholder; URL items add their uri. Without a
                    // current track in the service, the list's current item is described instead,
                    // and an empty result falls back to the app name.
                    String shareText = "";
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppInfo.getAppName(Radio79014.this, themeColor));
                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                }
                break;

            default:
                result = false;
                break;
        }

        if (result) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Saves the list position each time the screen leaves the foreground and resets the
     * configuration-change marker.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        configChanging = false;
    }

    /**
     * Prepares the track info dialogs each time they are shown. For the result dialog, the title
     * defaults to track_has_no_title, and the artist, album, year, stream and description rows are
     * shown only when their text is non-empty. For the progress dialog, the fetch for
     * trackInfoItem is started here.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_VIEW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View heading = null;
                View line = null;
                TextView valueText = null;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        // Posting the scroll restore lets it run after the dialog has laid out its
                        // text, when the scroll range is known.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask2 on their uri, unless the uri
                // equals lastBadHtml; in that case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    final String html = item.uri;
                    if (isNewHtml(html)) {
                        trackInfoItem = item;
                        StreamInfoTask2.ResultCallback callback = new Radio79014StreamInfoCallback(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { html });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener callback = new Radio79014TagInfoListener(this, item);
                    // Assets are read through an AssetFileDescriptor. Local items that are not
                    // assets are fetched by StreamInfoTask from their uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            // A non-empty audio folder is put in front of the asset name. Example:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (playlist != null && playlist.audioFolder != null && !"".equals(playlist.audioFolder)) {
                                path = playlist.audioFolder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException ex) {
                            // Failed
                            ex.printStackTrace();
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // runnable posted to show blank info, so the progress dialog does not
                            // stay up.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio79014BlankTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // The progress dialog was prepared with no item to fetch, as after a fetch was
                // cancelled; an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Radio79014TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones startSetRingtone uses. Only the first result is checked because
     * one permission was requested, and an empty result array does nothing. The pending fields are
     * cleared afterwards for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, the ads are refreshed and the manager's state picked up again: an
     * EXPANDED list is rebuilt, and a SAVED one is reloaded with a 24-hour (86400000 ms) maximum
     * age. Other states change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio79014_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the activity is being torn down for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch and status state under the same keys onCreate reads back. The
     * dialog's scroll offset is captured only while the result dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds once to AudioService, registers each receiver once (a non-null field means it is
     * already registered), and refreshes the controls; the refresh has no effect until the binding
     * delivers a service.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // The binding intent carries the START action; serviceBindingRequested also keeps
        // playTrack from binding a second time.
        if (!serviceBound && !serviceBindingRequested) {
            serviceBindingRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio79014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio79014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio79014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio79014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio79014.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Reverses onStart. An expandable list is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, and the service is unbound with both binding flags
     * reset so the next onStart binds again. Receivers, the blink, and the time updates stop, and
     * cached views are dropped so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio79014_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBindingRequested = false;
        }

        // Unregister receivers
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

        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls background as it is; the theme value is always passed to
     * applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTheme) {

        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(toolbarTheme);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * False for a null uri and for the uri stored as lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of a sound action when system settings cannot be written. The row and code are
     * stored, and after the user confirms, the system write-settings screen for this package opens
     * with request code 50; onActivityResult then continues or drops the request. Cancel, back or
     * a negative answer clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnCancelListener confirmDialogCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener confirmDialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // No
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmDialogClickListener, confirmDialogCancelListener);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String status) {
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * The mode is applied to our list and to the service's list (possibly the same object), then
     * stored under "PLAYLIST_MODE". A toast appears only for a non-empty message; the options menu
     * passes null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, our list is changed directly, and the mode is
     * stored under "REPEAT_MODE".
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Looks up the time label if needed and sets it; nothing happens when the label is not in the
     * layout.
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
     * With -1, the control color comes from the theme named by the toolbar_theme attribute; if
     * that attribute is missing, controlColor keeps its previous value. The tint is derived from
     * the same theme. SRC_IN paints the play, pause and stop icons in the control color while
     * keeping their shapes, and the title and time labels get the same color.
     */
    private void applyToolbarTheme(int toolbarTheme) {

        if (toolbarTheme == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarTheme = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, themeResId));
                controlColor = toolbarTheme;
            }
        } else {
            controlColor = toolbarTheme;
        }

        controlTint = controlColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlTint = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, themeResId), controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces ours but keeps
     * the current repeat and shuffle modes; it is synced into the service, shown, and handed to
     * the service when the service had no list or was on the same list. A failed load falls back
     * to rebuilding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio79014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because the comparison must be
                // made against the old list.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode loopMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = getPlaybackOrder();
                Playlist pls = Radio79014_PlaylistManager.getCurrentPlaylist();
                if (pls != null) {
                    playlist = pls;
                    // A loaded list keeps the current repeat mode and takes the shuffle mode from
                    // getPlaybackOrder, whatever the saved file held.
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = orderMode;
                    syncPlaylistWithService(playlist);

                    refreshTrackList();

                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // A paused session of the new list makes the time label blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app408352.Radio79014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("net.mivorio.dev260045.app408352.Radio79014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode loopMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = getPlaybackOrder();
                Playlist pls = Radio79014_PlaylistManager.getCurrentPlaylist();
                if (pls != null) {
                    playlist = pls;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = orderMode;
                    syncPlaylistWithService(playlist);

                    refreshTrackList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager returned no list.
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app408352.Radio79014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.Radio79014.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define; among the known errors, only an expansion
                    // error hides the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
            if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Mirrors playback broadcasts in the controls, and ignores all of them while the service is
     * not playing this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState.
                // Preparing shows the title, the pause button and a zeroed time; Stopped resets
                // the progress and blanks the title unless it already shows no_track; Playing
                // restarts the time updates; Paused shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's playing mark follows the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION counts as 0; the seek bar moves only when it has been
                // looked up.
                int position = 0;
                if (seekBar != null) {
                    position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                } else {
                    position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped, new
                // text is blanked unless the title already shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a missing message leaves the title as it
                // is.
                String errorText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Background pass that makes the cache service's records match the files on disk and the
     * current playback, then redraws the rows if any record changed. The activity field must be
     * set before execute, because doInBackground reads every value through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio79014 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;
            // A cancelled task never redraws, even if it had found changes.
            if (!isCancelled() && listChanged.booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged = false;
            Playlist p = activity.playlist;
            if (p != null && activity.audioCacheService != null) {
                // Both settings are read once per pass; every row is then judged against the same
                // values.
                boolean cacheTracks = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, playingItem is AudioItem.empty() and
                    // isSamePlaylist is false, so no row is marked as playing.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int stop = activity.playlist.size();
                    // isCancelled is checked on every row so cancelling the task in onStop ends
                    // the loop early.
                    for (int i = 0; i < stop && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean playingTrack = item.matches(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached record stays cached only while caching is on and its
                                // file still exists. A DOWNLOADED record that is not yet cached
                                // becomes cached when both hold, and otherwise goes back to NONE.
                                // Example: caching off and a file present leads to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheTracks && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheTracks && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED rows start downloading if they are
                                // downloadable and not live streams.
                                if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !playingTrack) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The service's current row is marked STREAMING or PLAYING according
                            // to how it plays, or PAUSED; a stopped service leaves the mark as it
                            // is.
                            if (isSamePlaylist && playingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the cached flag and the downloaded state
                    // are made to match the files on disk.
                    int stop = activity.playlist.size();
                    for (int i = 0; i < stop && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheTracks && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheTracks && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is boxed for AsyncTask; onPostExecute casts it back and reads
            // booleanValue.
            return new Boolean(listChanged);
        }
    }
}
