/*
 * Runs a radio playlist screen: it shows the tracks in a list, offers play, pause and stop
 * controls, and binds to AudioService so the screen reflects what that service is playing. On
 * creation the playlist is either built at once from resource arrays or requested from
 * Radio78970_PlaylistManager, whose load, expand and error broadcasts replace the activity's
 * playlist through PlaylistManagerReceiver. onStart binds the service and registers the receivers,
 * and onStop saves, unbinds and unregisters them in reverse. The playlistConnection callback and
 * the playlist broadcasts both hand the shared playlist field to the service and settle any
 * pending auto-play request. Per-track context actions (track info, setting a sound, sharing,
 * offline caching) keep their state in fields that survive recreation through the saved instance
 * state.
 */
package net.mivorio.dev260045.app408352;

import android.Manifest;
import android.app.AlarmManager;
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
 * The activity serves as its own button click listener and as both the item-click and context-menu
 * listener for PlaylistAdapter; setupPlaylistAdapter passes this three times when it creates the
 * adapter.
 */
public class Radio78970 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs shown through showDialog. Showing DIALOG_GETTING_TRACK_INFO
     * makes onPrepareDialog start the metadata lookup, and loadTrackInfo later swaps it for
     * DIALOG_TRACK_INFO, which displays the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Menu item groups
    private static final int GROUP_SET_AS_RINGTONE = 1;
    /**
     * Context menu items use these values as their group id and the track index as their item id,
     * so onContextItemSelected recovers the action from getGroupId and the track from getItemId.
     */
    private static final int GROUP_SET_AS_NOTIFICATION = 2;
    private static final int GROUP_SET_AS_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * The three offline groups lead to different cache calls: the first downloads and attaches an
     * auto-play PendingIntent, the second downloads without one, and the third passes the item's
     * URI to cancelDownload.
     */
    private static final int GROUP_MAKE_AVAILABLE_OFFLINE = 11;
    private static final int GROUP_DOWNLOAD_OFFLINE = 12;
    private static final int GROUP_QUEUE_FOR_OFFLINE = 13;
    /**
     * GROUP_PLAY and GROUP_PLAY_TRACK share one branch in onContextItemSelected, and both call
     * playTrack with the menu item's track index.
     */
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_CLEAR_CACHE = 18;
    private static final int GROUP_REMOVE_OFFLINE = 19;

    // Intent extras
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * onCreate reads EXTRA_AUTO_PLAY_TRACK from the launching intent into autoPlayTrack, where the
     * default of -1 means no track is played automatically.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Shared Preference keys
    private static final String PLAYLIST_FILENAME = "Radio78970_playlist.json";
    /**
     * PREF_LIST_INDEX, PREF_LAST_TRACK and PREF_PLAYER_STATE are written by savePlayerState into
     * the activity-private getPreferences store, and setupPlaylistAdapter reads PREF_LIST_INDEX
     * back to restore the scroll position.
     */
    private static final String PREF_LAST_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * The shuffle and repeat keys are stored in the named file returned by getPrefs, not in the
     * activity-private store used for the scroll position.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabled = true;
    /**
     * Being static, the checker is shared by every instance of this activity; isParentReachable
     * asks it whether the parent is reachable with the "material" argument.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted onto the music controls
     * layout as its background.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved as "StatusText" and written back into the title view in onCreate. The Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * Used for playing audio tracks using a media player
     */
    private AudioService audioService;
    /**
     * Non-null only while registered: onStart creates and registers it only when it is null, and
     * onStop unregisters it and sets it back to null, so repeated starts never register it twice.
     * The two receivers below follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true and false by cacheConnection, tracking whether the cache service binding is live.
     */
    private boolean cacheBound;

    /**
     * Service for managing audio file caching
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, which runs before onStart, where all three receivers are registered
     * with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running cache sync does not outlive the visible
     * activity.
     */
    private SyncCacheTask syncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its rows from the
     * trackInfo fields, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields are filled by setTrackInfo, shown by onPrepareDialog and saved or
     * restored through the instance state under matching keys, so an open info dialog shows the
     * same text after recreation. They and loadTrackInfo have package access rather than private.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the moment the user picks Track
     * info until loadTrackInfo, a cancel or onDestroy clears it. While non-null it is saved as
     * "GettingTrackInfo", and onCreate treats its presence as a lookup in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The background info task in flight, if any. Cancelling the progress dialog or destroying the
     * activity cancels it and clears the field, and loadTrackInfo also clears it once a result
     * arrives.
     */
    TrackInfoTask loadTask;
    /**
     * isNewHtml compares a live stream's URI with this value, and an equal URI skips the network
     * lookup and shows empty track info. It is volatile so a write from another thread is seen on
     * the UI thread, and it is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from Radio78970_PlaylistManager rather than being built in
     * onCreate. It decides whether onRestart reloads or re-expands and whether onStop saves the
     * list, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit autoPlayTrack is waiting, the first track is started once both the
     * playlist and the service are available, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the activity hands back its retained non-configuration instance and false
     * again in onPause.
     */
    private boolean retainingInstance;

    // UI
    protected RecyclerView recyclerView;
    /**
     * Used by setupPlaylistAdapter to scroll back to the saved first row and by savePlayerState to
     * read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item whose action view is expanded while the playlist expands. It is null
     * until the options menu is created, and stays null when that menu drops the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh progress made before the menu existed, and
     * onCreateOptionsMenu replays it. The value is saved in the instance state, so a rotation
     * during an expansion keeps the progress showing.
     */
    private boolean progressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true for
     * expandable playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be showing. The dialog's OK and cancel handlers
     * clear it, onPrepareDialog fills the rows only while it is set, and onCreate uses it to
     * choose the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * The activity's working playlist. playlistConnection may replace it with the service's own
     * instance when both describe the same list, and PlaylistManagerReceiver replaces it with each
     * loaded or expanded list, so code must not hold an old reference across those events.
     */
    private Playlist playlist;
    private CacheLoader connectionState;

    /**
     * The control views are looked up lazily with findViewById on first use. onStop clears seekBar
     * and trackTitleView, so they are looked up again and the title is refreshed after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // The name of the app (used when sharing what we're listening to)
    int appNameResId = -1;

    /**
     * The permission flow keeps its state here: the request code (1 ringtone, 2 notification, 3
     * alarm) and, in pendingPermissionType, the track index, so the permission and settings
     * callbacks can resume the right action. Both fields go back to -1 once the flow ends or is
     * cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    // the player type
    private PlayerType playerType = PlayerType.STREAM;

    // Toast to show messages
    private Toast toast = null;

    // Default text and icon colour: 87% opaque white
    private int toolbarTextColor = -536870913;
    /**
     * applyToolbarTheme recomputes this icon colour from the toolbar theme whenever the text
     * colour changes.
     */
    private int toolbarIconColor = -536870913;

    /**
     * serviceBinding marks a bind request in flight so onStart does not bind again before
     * playlistConnection reports a connection. serviceConnected tracks the live binding that
     * onStop unbinds.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates both the menu entry in onCreateItemContextMenu and its handler in
     * onContextItemSelected, so an action is refused even if a menu item for it arrives. With
     * these initial values only the share entry of the four is added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu forces the share item to show as an always-visible action
     * with its own icon; otherwise the item is removed.
     */
    private boolean showShareIcon = true;

    /**
     * Toggled by the timeBlinker runnable on each tick to alternate the visibility of the time
     * view.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Handler for posting to the UI thread
     */
    private final Handler handler = new Handler();

    /**
     * Captured from the default display in onCreate, with -1 meaning no display was available.
     */
    private int displayRotation = -1;
    /**
     * The track index to play automatically, or -1 for none. playlistConnection or
     * setupPlaylistAdapter consumes it as soon as both the playlist and the service exist, and
     * resets it to -1 whether or not it started playback.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding. It records the service, refreshes the controls, and
     * merges the activity's playlist with the service's one before settling any auto-play request.
     * It is bound in onStart, or in playTrack when the connection was lost, and unbound in onStop.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder theBinder) {
            // Get the audio service
            ServiceBinder binder = (ServiceBinder) theBinder;
            // The service is taken from the binder's reference and may be null, which is why every
            // use below is guarded.
            audioService = (AudioService) binder.serviceReference.get();

            serviceConnected = true;

            // Update the UI according to what's happening in the service
            refreshPlaybackUi();

            // A paused playback of this same playlist makes the current time blink, matching what
            // the Paused broadcast does while the screen is visible.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {

                // Start blinking the "current position"
                startBlinking();
            }

            // Merges the two lists. A service with no list, or an empty one, receives the
            // activity's list. A service already holding the same list keeps it, and the activity
            // adopts the service's instance so its current index and state show in the adapter. A
            // service holding a different list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist playlist = audioService.getPlaylist();
                if ((playlist == null) || (playlist.size() == 0)) {

                    // The service has no playlist yet - give it ours
                    audioService.setPlaylist(Radio78970.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                } else {
                    if (Radio78970.this.playlist.isSamePlaylist(playlist)) {

                        // Update the adapter
                        Radio78970.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // The requested track starts only when the service is stopped, or paused on a
                // different list, so a launch that asks for auto-play does not interrupt playback
                // of this list. The request is consumed in either case.
                if (autoPlayTrack >= 0) {
                    // Automatically start playing the specified track
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !Radio78970.this.playlist.isSamePlaylist(audioService.getPlaylist()))) {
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

        // Only the flag is cleared; audioService keeps its reference until onDestroy, so playTrack
        // can still see it and bind again.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceConnected = false;
        }
    };

    /**
     * Receives the AudioCacheService binding, stores the service and tells it which cache files to
     * use. The offline actions and SyncCacheTask call the service directly only while this
     * reference is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder2) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder2).serviceReference.get();
            cacheBound = true;

            // The current file name is set before the cache file is loaded.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio78970_cache.dat");
        }

        // On disconnect the bound flag and connectionState are cleared, but audioCacheService
        // keeps its reference.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            connectionState = null;
        }
    };

    /**
     * Each tick flips the time view's visibility. timeBlinkVisible starts false, so the first tick
     * hides the view and sets the flag true, and the next tick shows it again. stopBlinking makes
     * the view visible after stopping, so no blink can end with the time hidden.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service's position, then posts itself again
     * after 1000 ms for as long as the service is playing, so the loop ends by itself when
     * playback stops. It posts to the seek bar when one exists and otherwise to the time view, and
     * onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {

                // A position of -1 means the service has none, so the time text shows 0:00 instead
                // of a formatted value.
                int currentPosition = -1;
                if (seekBar != null) {
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "now playing" text for the specified audio item
     *
     * @param audioItem the audio item
     * @return the "now playing" text
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // The text is built as the title plus any of album, artist and year in brackets, then the
        // URI when the item has one, and the whole is passed through the listening_to format. For
        // example, title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
        // Without a title only the URI is used, and a null item gives an empty argument to the
        // format.
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                nowPlayingText = title;
                // The brackets appear only when at least one detail exists, and commas go only
                // between details that are present, so no empty "()" or leading comma is ever
                // produced.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";

                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // Inside this branch the title is non-empty, so the URI is always separated from
                // the text by one space.
                if (audioItem.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }

            } else {

                // Use the URI
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The result is always formatted through listening_to, even when nowPlayingText stayed
        // empty.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Entry point for setting a sound once write-settings access is available. Request codes 1, 2
     * and 3 stand for ringtone, notification and alarm, and the track is kept in
     * pendingPermissionType because onRequestPermissionsResult receives only the request code.
     * With storage permission already granted the sound is set at once; otherwise the permission
     * is requested, after a confirmation dialog when the system asks for a rationale.
     */
    private void setAsSoundAfterPermission(final int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingPermissionType = track;
        if (PackageManager.PERMISSION_GRANTED
                == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            switch (requestCode) {
                case 1: {
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The pending values are cleared only on the immediate path; the request paths leave
            // them for onRequestPermissionsResult or the dialog handlers to clear.
            pendingRequestCode = -1;
            pendingPermissionType = -1;

        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // On OK the request uses pendingRequestCode, so the permission result arrives with
                // the same code. Cancel, back and any other button clear the pending values.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio78970.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: // fall through
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * allowed. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * second makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.action.LOAD", null,
                this, Radio78970_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * The same listener serves both buttons and tells them apart by the button id it receives. The
     * cancel listener covers back presses and touches outside, so every exit from the dialog
     * reaches one of the two.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Delivers a finished lookup. The task and pending item are cleared at once, so instance state
     * saved after this point no longer restarts the lookup. The dialog work is then posted to the
     * handler, which was created with the activity and so runs the dialogs on the UI thread
     * whatever thread calls this.
     */
    void loadTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        loadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than merely dismissed, so the managed
                    // dialog state does not bring it back.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, trackInfo);
                    // A new result always opens the info dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    // Show an info dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's list, to the service's list (which may be the
     * same object) and to the shared preferences, then shows the optional toast. commit writes the
     * preference synchronously before returning.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) playlist.shuffleMode = mode;

        // Persist the setting outside the player
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Create a shared preference editor
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                // Commit the preference change
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode through the service's setter, directly on the activity's playlist, and
     * in the shared preferences, followed by the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the playlist here too
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Create a shared preference editor
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                // Commit the preference change
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Fills the track info dialog fields from the item and the stream metadata
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        // Without stream metadata the dialog shows only the item title, and the stream section is
        // emptied so onPrepareDialog hides it. With metadata the title becomes the item title, a
        // blank line and the stream's own title. For example, "Morning Show" and "Song X" give
        // "Morning Show", an empty line, then "Song X".
        if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
            // No metadata - show the item's own title
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";

        } else {
            StringBuilder titleBuilder = new StringBuilder();
            String newLine = System.getProperty("line.separator");

            if (trackInfo.getTitle().length() > 0) {
                titleBuilder.append(item.title).append(newLine);
                titleBuilder.append(newLine);
                titleBuilder.append(trackInfo.getTitle());
            } else {
                titleBuilder.append(item.title);
            }

            trackInfoTitle = titleBuilder.toString();

            StringBuilder shoutcastBuilder = new StringBuilder();
            // The stream section starts with online or offline, chosen by a non-zero status,
            // followed by lines for current and unique listeners, peak listeners, the listener
            // limit and the bitrate.
            shoutcastBuilder.append(getString(trackInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline));

            shoutcastBuilder.append(newLine).
                    append(getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners));
            shoutcastBuilder.append(newLine).
                    append(getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners));
            shoutcastBuilder.append(newLine).
                    append(getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners));
            shoutcastBuilder.append(newLine).
                    append(getString(R.string.metadata_bitrate,
                            trackInfo.bitrate));

            trackInfoShoutcast = shoutcastBuilder.toString();
        }

        // These three are always emptied here, so a fresh lookup hides the artist, album and year
        // rows; the description always comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Playback counts as playing only when the service also holds this playlist, so another list
     * playing elsewhere still shows the play button here. When both buttons exist exactly one of
     * them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }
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
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Needs the cache service, a non-empty file name and an existing file on disk. SyncCacheTask
     * calls it from its background thread.
     */
    private boolean isCacheFileAvailable(String filename) {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * Second permission step, for devices where writing system settings needs user approval. It
     * stores the sound type and track, asks for confirmation, then opens the system write-settings
     * screen for this package with request code 50. onActivityResult checks the permission again
     * and resumes through setAsSoundAfterPermission, which then handles storage access.
     */
    private void requestWriteSettingsPermission(final int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingPermissionType = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Show settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system screen open for this app rather
                                // than the general list.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: // fall through
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it. Null and empty messages are ignored.
     */
    private void showToast(String s) {
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                // Reset the toast
                toast.setText(s);

                // Display the new toast
                toast.show();
            }
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track selected
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded list to the service while keeping its current track. When the
        // service holds a different list, nothing is handed over. When the service holds the same
        // list in another object, the service's index is reused if it still points at the
        // service's current item; otherwise the current item is looked up in the new list, first
        // as an item and then by URI. For example, service index 3 holding the current item gives
        // the new list index 3.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list takes the service's playback state, so savePlayerState records the
                // state the service is really in.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A text colour of -1 means the colour is taken from the toolbar theme, and any other value is
     * used as is. The play, pause and stop icons and the title and time text are then tinted with
     * the resulting text colour.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            // Use the colour from the toolbar theme
            int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }

        } else {
            toolbarTextColor = textColor;
        }

        // Calculate the icon colour
        toolbarIconColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
        }

        // Set up the play, pause and stop icons
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the track
     * index is valid, that the item is not a live stream and, for ringtones only, that the device
     * has a phone radio. Only then does SetRingtoneService receive the item, the playlist folder
     * and the sound type; each failed check shows its own long toast.
     */
    private void setAsSound(int track, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }

                if (audioItem != null) {

                    if (audioItem.trackType.isLiveStream()) {
                        // A live stream can't be used as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type)), Toast.LENGTH_LONG).show();

                    } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        // It's not possible to set a ringtone unless we have a cellular radio!
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        Intent sendIntent = new Intent(this, SetRingtoneService.class);
                        sendIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", audioItem);
                        sendIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        sendIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(sendIntent);

                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up once and then reuses it; the text is dropped silently if the layout
     * has no such view.
     */
    private void setTimeText(String time) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Selects the track in the activity's list first, so the service, which receives that same
     * object, starts from it. The item comes from the adapter, so nothing happens without an
     * adapter or a service reference. When the binding has been lost, the method binds again and
     * returns, leaving the UI update to playlistConnection.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Start up the audio service
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", track);
            startService(audioIntent);

            // Clearing the cached title view makes refreshPlaybackUi, which writes the title only
            // when that view is null, show the new now-playing text.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(audioIntent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * statusText is recorded before the view is touched, so the title survives recreation even
     * when the view could not be found.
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
     * Maps a RingtoneManager sound type to its display name. Any other type throws
     * IllegalArgumentException, and the callers here pass only the alarm, notification and
     * ringtone types.
     */
    private String soundTypeName(int type) {
        int stringId = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(stringId);
    }

    /**
     * Gets the event name for analytics tracking
     *
     * @return event name
     */
    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from resource arrays. A pending playlist
     * carrying the path, automatic expansion, the current shuffle mode, repeat off and the class
     * name as id is stored with the manager before the intent is sent. The intent names the arrays
     * of files, titles, descriptions and types and asks for a save after expanding. The result
     * comes back as PLAYLIST_EXPANDED, which also hides the progress shown here.
     */
    private void expandPlaylist() {

        Intent playlistIntent = new Intent("net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78970_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio78970/radio_playlist_408352_260045_78970";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrderMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio78970_PlaylistManager.setPendingPlaylist(expander.build());

        playlistIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78970_track_files);
        playlistIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78970_track_titles);
        playlistIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78970_track_descriptions);
        playlistIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78970_track_types);
        playlistIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Specify that we want to save the playlist after expanding it
        playlistIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        // Show the progress animation
        showRefreshAction();
    }

    /**
     * Installs the current playlist in the list: the first call creates the adapter and later
     * calls swap the playlist into it. The scroll position saved by savePlayerState is then
     * restored, and any waiting auto-play request is settled once the service is known. The
     * request is honoured only when the service is stopped or paused on another list, and is
     * consumed either way.
     */
    private void setupPlaylistAdapter() {

        if (recyclerView == null) {
            // The UI has already been destroyed - don't do anything
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78970));

        } else {
            // Update the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Read the preference using the activity's own preferences
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {

            // If there was no preference for PREF_LIST_INDEX, the default value will be zero
            int firstVisibleIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {

            // Automatically start playing the specified track
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Uses a named preferences file, so these values are shared with any other code that opens the
     * same name, unlike the activity-private getPreferences store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode comes from the activity's playlist, then from the service, then SEQUENTIAL. In
     * onCreate on a fresh start neither exists yet, because binding happens in onStart, so a
     * synchronously built list starts SEQUENTIAL. Callers that replace the playlist read it first
     * so the new list keeps the user's mode.
     */
    private Playlist.ShuffleMode getPlaylistOrderMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                // Use the defined mode
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                // Use the service's mode
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, with 0 when none is fully visible, together with the
     * playlist's player state and current index. Nothing is written before the layout manager
     * exists. onPause and the refresh action call it, and setupPlaylistAdapter reads the row back.
     */
    private void savePlayerState() {
        int firstVisibleIndex = 0;
        if ((layoutManager != null)) {
            firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            // Save the state of the player (scroll position and media player state)
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {

                // Save the preference
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    editor.putInt(PREF_LIST_INDEX, firstVisibleIndex);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_LAST_TRACK, playlist.getCurrentIndex());
                    }

                    // Commit the preferences
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * After stopping the blinker the time view is made visible, since the last tick may have
     * hidden it.
     */
    private void stopBlinking() {
        if ((timeBlinker != null) && (timeCurrentView != null)) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below Android M writing system settings needs no separate approval, so the check is skipped
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * A missing telephony manager counts as having a radio, so only a reported phone type of none
     * blocks ringtones.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view as the progress indicator. When the menu does not
     * exist yet, progressWhenReady records the request for onCreateOptionsMenu.
     */
    @SuppressWarnings("deprecation")
    private void showRefreshAction() {
        progressWhenReady = (refreshItem == null);
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Puts the seek bar back to zero and the time text to 0:00, looking the seek bar up first if
     * it is not yet cached.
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
     * Collapses the refresh action view and drops any progress request still waiting for the menu.
     */
    @SuppressWarnings("deprecation")
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is written only when the
     * title view is not cached, which is after playTrack or onStop cleared it. Any pending
     * progress update is removed before a new one is posted, so one update loop runs at a time.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager as the pending playlist and asks it to save it to
     * the playlist file.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.action.SAVE", null,
                this, Radio78970_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio78970_PlaylistManager.setPendingPlaylist(playlist);
        startService(playlistIntent);
    }

    private void startBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) return;

        playTrack(position);

        // Log the action
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track index as its item id for onContextItemSelected. An invalid
     * index leaves the menu empty. A null item gets a generic header and no info entry, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int track) {
        if ((playlist != null) && (playlist.isValidIndex(track))) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, track, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(GROUP_SET_AS_RINGTONE, track, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_SET_AS_NOTIFICATION, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_SET_AS_ALARM, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(GROUP_SHARE, track, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78970_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Defers to the shared ParentChecker, passing this activity and "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. The permission is checked again instead of trusting the
     * result code, and the sound flow resumes only when both pending values are still set;
     * otherwise they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPermissionType != -1)) {
                    setAsSoundAfterPermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and sends a play intent
     * with the current index, which may be -1 when nothing is selected. Prev and next go through
     * the service only while it holds this list; otherwise they just move the local selection and
     * redraw the rows.
     */
    public void onClick(View v) {
        boolean trackedEvent = false;

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    trackedEvent = true;
                    if (audioService != null) audioService.setPlaylist(playlist);

                    // Start up the audio service
                    audioService.playerType = 3;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent instead.
                    audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);

                    startService(audioIntent);
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {

                if (isPlayingThisPlaylist()) {

                    // This is playing a playlist
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);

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

                if (isPlayingThisPlaylist()) {

                    // This is playing a playlist
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);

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

                // Any mode other than SEQUENTIAL counts as shuffle, so one press always returns to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistOrderMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a
                // playlist the cycle starts from OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }

        if (trackedEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; an id of -1, and any
        // group not handled below, go to the base class.
        int track = item.getItemId();
        if (track != -1) {

            boolean trackedEvent = false;

            switch (item.getGroupId()) {

                case GROUP_PLAY: // fall through
                case GROUP_PLAY_TRACK: {
                    playTrack(track);
                    trackedEvent = true;
                    break;
                }

                // A pause or stop request acts only when the service holds this playlist and the
                // chosen track is its current one; otherwise the item is still reported as
                // handled.
                case GROUP_PAUSE_TRACK: {
                    boolean pausePlaying = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(track)) {
                                pausePlaying = true;
                            }
                        }
                    }
                    if (pausePlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                case GROUP_STOP_TRACK: {
                    boolean stopPlaying = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(track)) {
                                stopPlaying = true;
                            }
                        }
                    }
                    if (stopPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                // Setting pendingTrackItem before showDialog matters, because onPrepareDialog for
                // the progress dialog reads it to start the lookup.
                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Setting a sound needs two approvals: write-settings access first, through the
                // system screen when missing, then storage permission inside
                // setAsSoundAfterPermission. Request codes 1, 2 and 3 select the sound type along
                // the whole chain.
                case GROUP_SET_AS_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(1, track);
                        } else {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    break;
                }

                case GROUP_SET_AS_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(2, track);
                        } else {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    break;
                }

                case GROUP_SET_AS_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(3, track);
                        } else {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    break;
                }

                // Shares the track's now-playing text as plain text, using an app-name message
                // when that text is empty. A missing playlist or item shows an error toast
                // instead.
                case GROUP_SHARE: {
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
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
                        }
                    }
                    break;
                }

                // Downloads a downloadable, non-live track and plays it when the download
                // finishes. A PendingIntent for AudioService PLAY carries the track index,
                // playlist id, manager prefix, title and a nested PendingIntent that reloads the
                // playlist. Each PendingIntent gets its own request id from IdGenerator, so the
                // system does not merge it with an earlier one. The bound cache service is called
                // directly; otherwise AudioCacheService is started with a DOWNLOAD intent.
                case GROUP_MAKE_AVAILABLE_OFFLINE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if ((audioItem != null) && (audioItem.isDownloadable())) {
                            if (!audioItem.trackType.isLiveStream()) {

                                int requestId = IdGenerator.nextId();
                                Playlist playlistToCache = playlist;
                                String title = audioItem.title;

                                // Create an intent to play the track
                                Intent audioIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null,
                                        this, AudioService.class);
                                audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", track);
                                audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);

                                // Add the playlist and other stuff to the audio intent
                                if (playlistToCache != null) {
                                    audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", playlistToCache.id);
                                }

                                audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio78970_PlaylistManager.getPrefix());

                                if ((title != null) && (!title.isEmpty())) {
                                    audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                                }

                                Intent playlistIntent = Radio78970_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, audioIntent, 0);

                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);

                                    } else {
                                        // Start download
                                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                        startService(downloadIntent);
                                    }

                                    trackedEvent = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                // Same checks as above but without auto-play, either directly through the bound
                // cache service or through a DOWNLOAD intent with AUTOPLAY false.
                case GROUP_DOWNLOAD_OFFLINE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if ((audioItem != null) && (audioItem.isDownloadable())) {
                            if (!audioItem.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);

                                } else {
                                    // Start download
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);

                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Calls cancelDownload for the item's URI, and only while the cache service is
                // bound.
                case GROUP_QUEUE_FOR_OFFLINE: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // When the track is the service's current one, the player position is reset before
                // the cache progress goes to zero. Other tracks only have their progress zeroed,
                // which needs the cache service, and the rows are redrawn only if something
                // changed.
                case GROUP_CLEAR_CACHE: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            // The track is the current one - release the player first
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(track), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(track), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy through the bound service, or otherwise sends a DELETE
                // intent to AudioCacheService with the item's URI.
                case GROUP_REMOVE_OFFLINE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);

                            } else {
                                // Remove offline item
                                Intent removeIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);

                                startService(removeIntent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            if (trackedEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls stub before looking up the buttons, which live in its layout. The list
     * is set up, saved state restored and auto-play read from the intent before the playlist is
     * built or requested, so setupPlaylistAdapter sees the restored values. A manager busy loading
     * or expanding gets no new request, and the activity waits for its broadcast.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78970_activity_title);

        // Set up the music controller buttons
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // taking a new one.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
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

        // Get the playlist recycler view from the layout
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is used without a null check, so the layout set by setContentView must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key strings here must match those written in onSaveInstanceState; a mismatch
            // would silently restore nulls and defaults.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back into the view straight away, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Check whether a track should be played automatically
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // While the manager loads or expands, no new load is started. The activity waits for its
        // broadcast instead.
        if (!Radio78970_PlaylistManager.isLoading(this)) {

            // The resource arrays of track types and files decide whether the playlist must be
            // expanded by the manager or can be built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78970_track_types,
                    R.array.Radio78970_track_files);
            if (playlistExpandable) {
                // While a track info dialog is showing or being fetched, the load passes an age of
                // 0 instead of one day.
                needRefreshAction = true;

                // Load the saved playlist with an age limit of 1 day
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : AlarmManager.INTERVAL_DAY);

            } else {
                // Build the playlist synchronously, now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio78970/radio_playlist_408352_260045_78970";
                // addTracks returns the expander to use from here on, so the result is assigned
                // back before the remaining settings are applied.
                expander = expander.addTracks(this, R.array.Radio78970_track_files, R.array.Radio78970_track_titles, R.array.Radio78970_track_descriptions, R.array.Radio78970_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistOrderMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                // The list is complete at once, so the adapter can be installed here; any
                // auto-play waits for the service connection.
                playlist = expander.build();

                // Set up the playlist adapter
                setupPlaylistAdapter();
            }

        } else {
            // The playlist manager is busy - wait for its broadcast
            if (savedInstanceState == null) {
                // Without saved state the expandable flag is computed here; after recreation the
                // restored flag is kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78970_track_types,
                        R.array.Radio78970_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The menu may not exist yet, so showRefreshAction may only record the request for
            // onCreateOptionsMenu.
            if (Radio78970_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Used to show track info
            case DIALOG_TRACK_INFO: {
                // The view is inflated without a parent because the dialog hosts it;
                // onPrepareDialog later fills it through this field.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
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
            }

            // Used when retrieving track info - allows cancellation!
            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the progress dialog cancels the running lookup and drops the pending
                // item, which stops onSaveInstanceState from restarting it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrackItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When the share icon is wanted, the share item is forced to always show as an action with
        // its own icon; otherwise it is removed from the menu.
        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a progress request made
        // before the menu existed is replayed now that the item is available.
        if (needRefreshAction) {

            // Get a reference to the menu item so we can update visibility
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class handles the delayed ad load, the content ad is loaded into this
        // screen's ad layout.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup in flight and drops the pending item and the service reference.
        // onSaveInstanceState has already run by now, so a recreated activity can still restart
        // the lookup.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Expand the playlist - the service manages everything for us here
                savePlayerState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                // The repeat entries count as handled only when a playlist exists; otherwise the
                // base class also receives them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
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

            case R.id.share: {
                // Share the current track
                String shareText = "";
                final String NO_TRACK = getString(R.string.no_track);
                // Prefers the service's current track: its now-playing text, unless empty or equal
                // to no_track, plus the item's URI when it has one. Otherwise the playlist's
                // selected item is used, and an empty result falls back to a message naming the
                // app.
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                            (!trackName.equals(NO_TRACK))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasUrl())) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }

                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        // Share the currently selected item
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                // Not marked as handled, so the base class also gets the item
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Like the shuffle-off entry, this one is not marked handled, so the base class also
            // receives it.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }
        }

        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause means the scroll position and player state survive the activity
        // being killed while in the background.
        savePlayerState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog every time it is shown. Title, artist, album, year, stream and
        // description each show their heading, divider and text only when the text is non-empty,
        // while the title is always shown, with a placeholder when empty. The progress dialog case
        // starts the matching background lookup.
        switch (id) {
            case DIALOG_TRACK_INFO: {

                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or missing title shows the track_has_no_title text instead
                            // of a blank line.
                            String desiredTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                                    getString(R.string.track_has_no_title);
                            titleText.setText(desiredTitle);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // Set scroll position in a runnable
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the dialog's layout;
                                // scrolling earlier would act on a view not yet measured.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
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
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {

                    // Live streams use StreamInfoTask2 unless their URI equals lastBadHtml, in
                    // which case empty info is shown at once. Assets are read from an asset file
                    // descriptor, and other items use StreamInfoTask on the URI. A missing item
                    // posts the error runnable.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;

                            StreamInfoTask2.ResultCallback resultHandler = new Radio78970StreamInfoCallback(this, audioItem);

                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(resultHandler);
                            loadTask = streamInfoTask;

                            // Call the task
                            streamInfoTask.execute(audioItem.uri);

                        } else {
                            // We don't need to try this - it won't work
                            loadTrackInfo(audioItem, TrackInfo2.empty());
                        }
                        break;
                    }

                    pendingTrackItem = audioItem;

                    // Create a handler
                    TrackInfoListener resultHandler = new Radio78970TagInfoListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(resultHandler);
                        loadTask = assetInfoTask;

                        try {
                            String assetPath = audioItem.uri;

                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the asset URI: folder
                            // "audio" with URI "a.mp3" opens "audio/a.mp3".
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                assetPath = assetFolder + "/" + assetPath;
                            }

                            // Call the task
                            assetInfoTask.execute(getAssets().openFd(assetPath));

                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the blank info runnable is posted instead.
                            e.printStackTrace();
                            loadTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio78970BlankTrackInfoRunnable(this, audioItem));
                            }
                        }
                        break;
                    }

                    // Call the task
                    StreamInfoTask streamInfoTask = new StreamInfoTask(resultHandler);
                    loadTask = streamInfoTask;

                    streamInfoTask.execute(audioItem.uri);
                } else {
                    if (handler != null) {
                        handler.post(new Radio78970TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingPermissionType, because the callback only gets the request
        // code. A denied or empty result does nothing, and the pending values are cleared in every
        // case.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status leads to a new expansion,
        // SAVED to a reload with a one-day age, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio78970_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change before returning the
        // base class's instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only while a lookup runs, so onCreate's gettingTrackInfo
        // test follows exactly that state.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog shows; otherwise onCreate reads the
        // default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        IntentFilter intentFilter;

        // A bind is requested only when neither connected nor already binding, so several starts
        // before the callback arrives cause one bind. The START intent carries player type 3.
        if ((!serviceConnected) && (!serviceBinding)) {
            serviceBinding = true;

            // Bind to the audio service
            Intent audioIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register an audio service receiver to handle UI interaction
            intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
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

        // Register a ringtone receiver
        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a first start the service is not bound yet and this does nothing. On later starts
        // audioService still holds the earlier reference, because onStop does not clear it, so the
        // controls update at once.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Radio78970_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Only a live connection is unbound, and both flags are reset so the next onStart binds
        // again.
        if (serviceConnected) {
            // Disconnect from the audio service
            unbindService(playlistConnection);

            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinker and the progress loop are stopped on both views they may be posted to, so no
        // callback runs while the activity is stopped.
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing the cached title view makes the next refreshPlaybackUi rewrite the title after
        // a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A colour of -1 means the swatch gave no colour, so only the text colour is applied; -1
        // for the text colour falls back to the toolbar theme.
        if (color != -1) {

            toolbarColor = color;

            LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlsLayout != null) {
                playerControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Loads and expansions replace the playlist with the current repeat and shuffle
     * mode. The new list is then handed to the service and the adapter. A loaded playlist is saved
     * back straight away, and an expansion ends by hiding the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED follow the same steps; only the load saves the
            // list again and only the expansion hides the refresh progress. PLAYLIST_NOT_LOADED
            // falls back to expansion, and an ERROR with status ERROR_EXPANDING hides the
            // progress.
            String action = intent.getAction();
            String status;
            if ("net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlayingPreviously = false;
                if (audioService != null) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    // Worked out before the playlist is replaced: a service with no list, or with
                    // the same list, counts as playing it, and afterwards receives the new list.
                    wasPlayingPreviously = (currentServicePlaylist == null) || (currentServicePlaylist.isSamePlaylist(playlist));
                }

                // The current repeat and shuffle modes are captured before the replacement, so the
                // loaded list keeps the user's settings rather than stored ones.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();

                Playlist loadedPlaylist = Radio78970_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hand the playlist to the service (it may set the current track)
                    updateServicePlaylist(playlist);

                    // Set it up in the adapter
                    setupPlaylistAdapter();

                    // A loaded list is saved back straight away, through the manager's pending
                    // playlist and a SAVE request.
                    savePlaylist();

                    if (wasPlayingPreviously) {
                        // The service will now be playing the same playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState playerState = audioService.getState();
                            if (playerState == AudioService.PlaybackState.Paused) {
                                // Start blinking the "current position"
                                startBlinking();
                            }
                        }
                    }
                }

            } else if ("net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Perform the expansion
                expandPlaylist();

            } else if ("net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlayingPreviously = false;
                if (audioService != null) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    wasPlayingPreviously = (currentServicePlaylist == null) || (currentServicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();

                Playlist loadedPlaylist = Radio78970_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hand the playlist to the service (it may set the current track)
                    updateServicePlaylist(playlist);

                    // Set it up in the adapter
                    setupPlaylistAdapter();

                    if (wasPlayingPreviously) {
                        // The service will now be playing the same playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();

            } else if ("net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore this for now

            } else if ("net.mivorio.dev260045.app408352.Radio78970.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred
                status = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status string
                    // that names no constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            // Hide the refresh action
                            hideRefreshAction();
                            break;
                        }

                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every broadcast is ignored while the service holds another playlist, so another
            // screen's playback does not change these controls.
            if (!isPlayingThisPlaylist()) {

                return;
            }

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or names no constant of
                // PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new track's title, switches to the pause button, stops
                    // blinking and zeroes the progress before any position arrives.
                    case Preparing: {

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
                    }

                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows the play button and starts the time blinking; Playing stops the
                    // blinking and restarts the progress loop through refreshPlaybackUi.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked unless it already shows the no_track text,
                        // which then stays.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The state of the recycler view items may have changed - update it to be sure
                // the detected state is brought back in sync
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // Update the UI
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));

                } else {

                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped and the title shows
                // something other than no_track, an incoming text is replaced by an empty title,
                // so it stays blank after a stop.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {

                // Error messages from the service replace the title text and are recorded in
                // statusText.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of every playlist item in line with the files and the player
     */
    final class SyncCacheTask extends AsyncTask {
        Radio78970 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {

            // Runs on a background thread and reads the activity's playlist and services directly.
            // With a cache service, each item that has a cache entry is checked against the files
            // on disk and against the player, and true is returned when any entry changed. Without
            // a cache service nothing is checked.
            Playlist playlist = activity.playlist;
            boolean updateRequired = false;

            if ((playlist != null) && (activity.audioCacheService != null)) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean persistQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isAlbumPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder stands in for the current
                    // item; isCurrentItem matters only together with isAlbumPlaying, which is then
                    // false.
                    AudioItem currentItem = isAlbumPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A cached item loses its offline mark when caching is off or its
                                // file is gone. A DOWNLOADED item becomes available offline when
                                // its file exists and goes back to NONE otherwise.
                                if (cacheItem.cached) {

                                    // Cached for offline use
                                    if (!(cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        // Reset to not-available-offline
                                        activity.audioCacheService.setAvailableOffline(fromUri, false);
                                        updateRequired = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailableOffline(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    updateRequired = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED downloadable non-live item is
                                // started. An item marked PLAYING or STREAMING that is not the
                                // player's current one is set to STOPPED.
                                if (persistQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        // Start this item off
                                        activity.audioCacheService.download(audioItem.uri);
                                    }

                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) && !(isAlbumPlaying && isCurrentItem)) {
                                    // The item is marked as playing but is not actually playing
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    updateRequired = true;
                                }
                            }

                            // The player's current item gets STREAMING, PLAYING or PAUSED to match
                            // the service. A stopped player leaves its state as it is, through the
                            // continue.
                            if (isAlbumPlaying && isCurrentItem) {
                                // This item is the current one in the player
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    cacheState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(fromUri, cacheState);
                                updateRequired = true;
                            }
                        }
                    }

                } else {
                    // Without the audio service only the offline marks are reconciled with the
                    // files on disk; items needing no change are skipped by the continue
                    // statements.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailableOffline(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailableOffline(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateRequired = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(updateRequired);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object res) {
            Boolean updateRequired = (Boolean) res;

            // The list is redrawn only for a task that finished uncancelled, reported changes and
            // still has a list view.
            if (!isCancelled() && updateRequired && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
