/*
 * Shows a list of audio tracks defined by resource arrays and drives playback by sending intents
 * to a bound AudioService, keeping the list, title, clock and buttons in step with what that
 * service reports. onCreate either builds the Playlist straight from the resource arrays or asks
 * Radio254441_PlaylistManager to load or expand it, and that manager answers later through
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local broadcast
 * receivers, and onStop saves, unbinds and unregisters them in the reverse direction. The service
 * connection, the receivers and refreshTrackList all reconcile the activity's `playlist` with the
 * service's playlist, and `playlist`, `audioService` and the lazily found views are state that all
 * of them share. Context and options menus route to track-info dialogs, sharing, cache downloads
 * and a two-step permission flow for setting sounds, which carries its target across callbacks in
 * pendingRequestType and pendingRequestCode.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so every one of those events lands in the methods of
 * this class.
 */
public class Radio254441 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabledFlag = true;

    /**
     * Set by the Track info context action before showDialog(3), and read by onPrepareDialog to
     * choose which fetch task to start. It is cleared by showTrackInfo, by cancelling the progress
     * dialog and by onDestroy. It is also parcelled into the saved state, so a fetch that was
     * still running when the activity was recreated makes onCreate load the playlist with a max
     * age of 0.
     */
    AudioItem pendingTrackItem;  // track we're getting info about (null if no request is pending)
    /**
     * Holds whichever of StreamInfoTask2, AssetInfoTask or StreamInfoTask onPrepareDialog started,
     * so the progress dialog's cancel handler and onDestroy can call cancel(true) on it; it is
     * null whenever no fetch is running.
     */
    TrackInfoTask trackInfoTask;  // for loading track info from a media file
    /**
     * Restored from and saved under the bundle key "LastBad7Html"; isNewFailedUrl compares a
     * stream URL against it before a stream info fetch is started.
     */
    volatile String lastFailedUrl;  // URL we attempted and failed to load page HTML
    /**
     * Set just before showDialog(2) and cleared by the dialog's OK button or its cancel;
     * onPrepareDialog fills the views only while this is true, and onSaveInstanceState captures
     * the scroll offset only while it is true.
     */
    boolean showingTrackInfo;  // true if we're displaying Track info dialog
    /**
     * Inflated once in onCreateDialog for dialog 2 and kept so onPrepareDialog and
     * onSaveInstanceState can reach its child views after the dialog has been built.
     */
    private View trackInfoView;

    /**
     * refreshEnabled decides whether the refresh menu item survives onCreateOptionsMenu.
     * refreshSpinning records a spin that was requested before the menu item existed, so it can be
     * started once the item appears. Both are saved in the instance state.
     */
    private boolean refreshEnabled, refreshSpinning;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. It chooses between
     * the manager load path and the direct build in onCreate, gates the reload in onRestart, and
     * gates the save in onStop.
     */
    private boolean playlistExpandable;     // true if playlist should be auto-expanded
    private boolean autoPlayPending; // start the first track once the service is connected
    /**
     * Read from the launching intent's "AutoPlayTrack" extra. Whichever of refreshTrackList or
     * onServiceConnected first has both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1; // 0-based track number, or -1 to ignore

    // Track info dialog vars
    int trackInfoScrollY;
    /**
     * These strings feed the views of dialog 2 and round-trip through the saved state, so the
     * dialog can be refilled after recreation; showTrackInfo blanks the album, artist and year
     * fields.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;

    private int pendingRequestType = -1;  // for saving request to external storage location for ringtone, notification sound, or alarm sound during callback (if permission request needed)
    /**
     * Holds the playlist position of the item whose sound is being set, not an Android request
     * code; -1 means nothing is pending, and every exit path of the permission flow resets it
     * together with pendingRequestType.
     */
    private int pendingRequestCode = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Stays null until onCreateOptionsMenu keeps the refresh item; startRefreshSpinner and
     * stopRefreshSpinner check it before expanding or collapsing the item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the view is not found, so it
     * survives in the saved state; the Stopped and now-playing handlers compare it with the
     * no_track string.
     */
    private String statusText;

    // Settings
    int accentColor = -1;
    /**
     * Replaced in each onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Written only when onToolbarSwatchReady receives a real swatch, meaning anything other than
     * -1, and then painted as the background of the controls layout.
     */
    private int swatchColor;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    // State
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created on the first non-empty message and then reused, so successive messages update one
     * toast instead of creating new ones.
     */
    private Toast toast = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingTask;

    // Audio Service
    private int currentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Most uses check it
     * for null; the prev and next branches instead rely on isPlaylistPlaying, which is only true
     * when it is non-null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true once connected. serviceBindPending stops onStart and playTrack
     * from issuing a second bindService while one is outstanding. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Audio Cache Service
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Variables used in multiple activity lifecycle methods
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The buttons and views below are looked up lazily where they are used. onStop nulls
     * trackTitleView and seekBar so the next use finds them again, and playTrack nulls
     * trackTitleView to force a title refresh.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Context menu entries for ringtone, notification and alarm sounds are added only when their
     * flag is true, and onContextItemSelected checks the same flag again before acting; sharing
     * starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned as an always-visible action
     * or removed.
     */
    private boolean shareVisible = true;

    // Used in the non-static inner class
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread; posting to it runs dialog and error work on
     * that thread even when a result arrives elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Returns "radio_event", because "Radio".toLowerCase() gives "radio" and "_event" is appended.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Each tick flips the time view's visibility, which makes the clock flash while playback is
     * paused. It is started on Paused and stopped on Playing, Preparing and Stopped, and the stop
     * paths then force the view visible so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is found lazily, so the tick may fire before it exists; in that case
            // the tick does nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and clock from the service and schedules itself again 1000 ms later
     * while the service reports playing, so the chain ends on its own once playback stops.
     * updatePlaybackUi removes any queued copy before posting a new one, and onStop removes it
     * again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // The service returns -1 when the position is unknown, and the clock then
                    // shows "0:00" instead of a formatted time.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else  // Indeterminate progress
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling only while playing means a paused or stopped service leaves the
                    // last position on screen.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else  // No seek bar
                {
                    // The same work without a seek bar: only the clock is updated, and the next
                    // tick is posted through the time view instead of the seek bar.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else  // Indeterminate progress
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title followed by whichever of album, artist and
     * year exist, in parentheses and comma-separated, then the URI when the item has one. For
     * example, title "Song", album "A", no artist and year "1999" gives "Song (A, 1999)". Without
     * a title only the URI is used, and a null item contributes "". The result is always formatted
     * through the listening_to string resource.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String result = "";

        if (audioItem != null)
        {
            String format;
            boolean hasAlbum, hasArtist, hasYear;
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            // A title is required for the parenthesised form; an item without a title falls
            // through to the URI-only branch below.
            if (title != null && title.length() > 0)
            {
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // When none of album, artist and year is present, the bare title is used with no
                // empty "()" after it.
                if (hasAlbum || hasArtist || hasYear)
                {
                    format = title + " (";

                    if (hasAlbum)
                    {
                        format = format + album;
                        if (hasArtist)
                        {
                            format = format + ", " + artist;
                        }
                        if (hasYear)
                        {
                            format = format + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        format = format + artist;

                        if (hasYear)
                        {
                            format = format + ", " + year;
                        }
                    }
                    else  // Only the year exists
                    {
                        format = format + year;
                    }

                    format = format + ")";
                }
                else
                {
                    format = title;
                }

                // The title is non-empty here, so format is never empty and a space always
                // separates it from the appended URI.
                if (audioItem.hasUrl())
                {
                    if (format.length() > 0)
                    {
                        format += " ";
                    }

                    format += audioItem.uri;
                }

                result = format;
            }
            else  // No title, so use URL instead
            {
                // Without a title, result stays "" unless the URI is non-empty.
                format = audioItem.uri;

                if (format != null && format.length() > 0)
                {
                    result = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Records the sound type (1 ringtone, 2 notification, 3 alarm) and the playlist position
     * before anything else, because the permission dialogs and onRequestPermissionsResult complete
     * later and read them back. When storage permission is missing, the type itself is passed as
     * the permission request code, which is how onRequestPermissionsResult knows which sound to
     * set.
     */
    private void setRingtoneWithPermission(int ringtoneType, int currentTrackPosition)
    {
        pendingRequestType = ringtoneType;
        pendingRequestCode = currentTrackPosition;

        // Without WRITE_EXTERNAL_STORAGE the method either shows a rationale first or asks
        // directly; the actual setting then happens in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                //   this thread waiting for the user's response! After the user
                //   sees the explanation, try again to request the permission.
                showRationaleDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // Only the positive button goes on to request the permission,
                                    // reusing the stored type as the request code.
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Radio254441.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                        break;
                                    }
                                    // Declining, or any other button, clears both pending values
                                    // so a later callback cannot act on a stale position.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            // Dismissing the rationale by back or outside touch is treated the
                            // same as declining it.
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
        else  // External Storage permission already granted
        {
            // With permission already granted, the stored type is mapped to the RingtoneManager
            // constant and the sound is set at once. A type other than 1, 2 or 3 sets nothing, but
            // the pending values are still cleared below.
            switch (ringtoneType)
            {
                case 1:  // Ringtone
                {
                    setRingtoneFromItem(currentTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:  // Notification sound
                {
                    setRingtoneFromItem(currentTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:  // Alarm sound
                {
                    setRingtoneFromItem(currentTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved "Radio254441_playlist.json", passing the
     * allowed age in milliseconds. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and NOT_LOADED triggers expandPlaylist. Callers pass 0 when a
     * track-info fetch or dialog is in progress, and 1000*60*60*24 otherwise, which is 86,400,000
     * ms, one day.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.action.LOAD", null, this, Radio254441_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio254441_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows an OK/Cancel alert whose buttons share one listener; that listener tells them apart by
     * the `which` argument, and a separate listener handles cancellation.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Called when a track-info fetch finishes. It clears the task and the pending item at once,
     * then posts the dialog work to the handler so it runs on the main thread. There the progress
     * dialog 3 is removed and the info dialog 2 is shown; onPrepareDialog then copies the fields
     * set here into the views.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    // Format strings for display in dialog
                    String shoutcastText;
                    // The comparison with TrackInfo2.empty() is by reference, so only that shared
                    // empty instance, or null, takes the unavailable branch.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        // A non-empty song title is appended below the station title with a blank
                        // line between them, for example "Station", a blank line, then "Song".
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
                        } else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status picks the online text. The listener counts and the
                        // bitrate are each formatted through their own string resource and joined
                        // with the platform line separator.
                        shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else  // Shoutcast unavailable
                    {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }

                    // Update view
                    trackInfoShoutcast = shoutcastText;
                    // This path never supplies artist, album or year, so they are blanked and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts at the top; only a restored dialog scrolls to a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object, and stores the mode name under "PLAYLIST_MODE" in the audio preferences.
     * getPlaylistMode reads that value back when no playlist or service supplies a mode. The toast
     * appears only for a non-empty message, so the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so the new mode is on disk before the toast is
                // shown.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the playlist as a field, and is
     * stored under "REPEAT_MODE"; as with shuffle, a null or empty message suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows exactly one of Play and Pause when both are found. The flag is ANDed with
     * isPlaylistPlaying, so playback of some other playlist leaves this screen showing Play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = (isPlaying && isPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true only for a non-null URL that differs from lastFailedUrl, or for any non-null
     * URL when lastFailedUrl is null. For example, a null URL gives false, and so does a URL equal
     * to lastFailedUrl.
     */
    private boolean isNewFailedUrl(String failedHtml)
    {
        boolean result = false;
        String previousHtml = lastFailedUrl;

        if (failedHtml != null)
        {
            result = (previousHtml == null || !failedHtml.equals(previousHtml));
        }

        return result;
    }

    /**
     * Stores the type and position, then explains the need before sending the user to the system
     * write-settings screen for this package with request code 50. onActivityResult case 50
     * resumes with setRingtoneWithPermission once canWriteSettings is true.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int currentTrackPosition)
    {
        pendingRequestType = ringtoneType;
        pendingRequestCode = currentTrackPosition;

        showRationaleDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                }
        );
    }

    /**
     * Show a message in a reusable toast
     * @param msg text to show
     */
    private void showToast(String msg)
    {
        // Null or empty messages are ignored; otherwise the single cached toast gets its text
        // replaced and is shown again.
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Show text in the current time view
     * @param msg text to show
     */
    private void setCurrentTimeText(String msg)
    {
        // Looks up the time view on first use and silently skips the update if the layout has
        // none.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(msg);
        }
    }

    /**
     * A colour of -1 means "use the toolbar theme". If the theme attribute resolves to 0,
     * currentColor keeps its previous value. tintColor is recomputed from the theme on every call,
     * and the play, pause and stop icons plus the title and time text are then painted with
     * currentColor. onCreate calls this with -1, and onToolbarSwatchReady calls it with the
     * swatch's text colour.
     */
    private void applyToolbarColor(int color)
    {
        ImageView imageView;
        TextView textView;
        int prefThemeAttr;

        if (color == -1)  // Use the toolbar theme's color, if there is one
        {
            prefThemeAttr = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (prefThemeAttr != 0)
            {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemeContext(this, prefThemeAttr));
                currentColor = color;
            }
        }
        else
        {
            currentColor = color;
        }

        tintColor = currentColor;
        prefThemeAttr = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (prefThemeAttr != 0)
        {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeContext(this, prefThemeAttr), currentColor);
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its colour with currentColor.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(currentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(currentColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Read file from external storage and save it as a RingtoneManager.TYPE_RINGTONE,
     * RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM
     * Needs "android.permission.WRITE_EXTERNAL_STORAGE" permission in android_manifest.xml
     * @param pos position in playlist of audio item
     * @param type of sound to configure
     */
    private void setRingtoneFromItem(int pos, int type)
    {
        // Each check that fails shows a long toast and stops: external storage must be in the
        // "mounted" state, a playlist must exist, the position must hold an item, the item must
        // not be a live stream, and a ringtone also needs phone hardware. When every check passes,
        // SetRingtoneService does the work and answers through SetRingtoneReceiver.
        AudioItem sound = null;

        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(pos))
                {
                    sound = playlist.getItem(pos);
                }
                if (sound != null)
                {
                    // Live streams cannot become a sound setting; the toast names the requested
                    // kind through getRingtoneTypeName.
                    if (sound.type.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else  // Can set ringtone or type other than ringtone, or the device has cell service (so we don't alter a setting that doesn't exist)
                    {
                        Intent intent = new Intent(Radio254441.this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", sound);
                        // The playlist's audio folder is passed with the item so the service can
                        // locate the file.
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else  // Unable to find current track
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else  // No playlist
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else  // External storage not ready (probably unmounted)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates statusText first so the text is kept and saved even when the title view cannot be
     * found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the track as current in the playlist, then looks the item up through the adapter, so
     * nothing plays when the adapter is missing or has no item at that index. The playlist is
     * handed to the service, which is started with the index. If the service reference exists but
     * is not bound, the same intent is used to bind; otherwise the UI is refreshed at once.
     * Nothing happens while audioService is null.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // updatePlaybackUi sets the title from the service only when this field is null,
                // so clearing it makes the new track's text appear.
                trackTitleView = null;  // Make sure it refreshes with new value

                if (!serviceBound)
                {
                    serviceBindPending = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager sound types to their display strings and throws
     * IllegalArgumentException for anything else; its only caller passes one of those three
     * constants.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;

        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Negative indexes are ignored, so only a real row starts playback.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index >= 0)
        {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Publishes an empty Playlist shell to the manager through its static setter. The shell
     * carries the name, automatic expansion, the current shuffle mode, repeat OFF and this class
     * as owner. The EXPAND intent passes the four resource array ids and asks for a save
     * afterwards. The expanded result comes back as PLAYLIST_EXPANDED, whose handler restores the
     * previous repeat mode and stops the spinner started here.
     */
    private void expandPlaylist()
    {
        // Intent to expand the playlist
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio254441_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.name = "Radio254441/radio_playlist_408352_260045_254441";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio254441_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254441_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254441_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254441_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254441_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio254441_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    // Sync up the UI with the playlist
    private void refreshTrackList()
    {
        // Without a RecyclerView there is nothing to sync, so the autoplay flags below are also
        // left untouched.
        if (recyclerView == null)
        {
            return;
        }

        PlaylistAdapter audioListAdapter;
        int currentPlayingIndex;
        SharedPreferences prefs;

        // The first call creates the adapter. The activity is passed in three argument positions
        // and implements both adapter listener interfaces; later calls only swap the playlist into
        // the existing adapter.
        if (recyclerView.getAdapter() == null)
        {
            audioListAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio254441);
            recyclerView.setAdapter(audioListAdapter);
        }
        else
        {
            audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (audioListAdapter != null)
            {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Restore saved list layout state
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the first fully visible row that saveListState stored under
            // "listIndex", or to row 0 if none was stored.
            currentPlayingIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(currentPlayingIndex);
            }
        }

        // Autoplay waits until both the playlist and the service exist. It starts only if the
        // service is stopped, or is paused on a different playlist, so active playback elsewhere
        // is never interrupted. For example, with autoPlayTrack 2 and the service playing another
        // list, nothing starts, but the request is still cleared.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean differentPlaylist = !playlist.isSamePlaylist(serviceList);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && differentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean differentPlaylist = !playlist.isSamePlaylist(serviceList);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && differentPlaylist))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    // Carry the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist updatedPlaylist)
    {
        // Carries the service's current track over to a newly loaded playlist. If the service's
        // playlist is a different playlist altogether, the method returns and leaves the service
        // alone. Otherwise it keeps the service's index when that index still points at the
        // current item, or searches the new list by item and then by URI. A valid match becomes
        // the current index; then the player state is copied and the new list is handed to the
        // service.
        if (audioService != null && updatedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service's playlist equals the activity's, no index matching is needed;
                // only the state copy and hand-over below run.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(updatedPlaylist))
                    {
                        // The service is playing some other playlist, so it is neither re-pointed
                        // nor given this one.
                        return;
                    }

                    // Match on previously playing track index
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // A -1 index, or an index whose item no longer matches the service's current
                    // item, falls back to searching by AudioItem and then by URI; a null current
                    // item yields -1.
                    if (serviceIndex == -1 || !AudioItem.same(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        // Match by AudioItem
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            serviceIndex = updatedPlaylist.indexOf(audioItem);

                            // Match by filename if no match by AudioItem resource name attributes
                            if (serviceIndex == -1)
                            {
                                serviceIndex = updatedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // Set current track based on current track ID from currently playing service
                    if (updatedPlaylist.isValidIndex(serviceIndex))
                    {
                        // An index of -1, or one outside the new list, leaves the new playlist's
                        // current index as it was loaded.
                        updatedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Reuse current playlist state
                updatedPlaylist.playerState = audioService.getState();
            }

            // Assign the merged playlist to the service
            audioService.setPlaylist(updatedPlaylist);
            // The player type is set after the hand-over, matching every other place the service
            // is given this playlist.
            audioService.playerType = 3;
        }
    }

    /**
     * The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the playlist position; onContextItemSelected decodes both. The
     * ringtone entry also needs phone hardware, and nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else  // No item for the menu
            {
                // A valid position with a null item still gets a generic header and the sound and
                // share entries, but no Track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio254441_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the static shared checker, passing this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * the permission now granted and both pending values set, the flow continues into
     * setRingtoneWithPermission, which may still ask for storage permission. On denial both values
     * are cleared. Every result is also passed to super afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:  // Write settings permission
            {
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingRequestCode != -1)
                    {
                        setRingtoneWithPermission(pendingRequestType, pendingRequestCode);
                    }
                }
                else  // Permission denied
                {
                    pendingRequestType = -1;
                    pendingRequestCode = -1;
                }
                break;
            }
            default:
            {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play re-hands the playlist to the service and starts it at the
     * current index, or at 0 without a playlist. Pause and stop only send the matching action.
     * Prev and next either command the service or, when it is not on this playlist, just move the
     * list's current pointer. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service gets the playlist's current index, or 0 when there is no
                    // playlist, together with the same player type value that is set on its field
                    // above.
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                Intent intent;

                // isPlaylistPlaying is only true when audioService is non-null, so the service
                // calls in this branch are guarded by it.
                if (isPlaylistPlaying())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // When nothing is playing this playlist, the current pointer is moved without
                    // starting the service, and the adapter is redrawn so the highlighted row
                    // follows.
                    if (playlist != null)
                    {
                        // Flip "current" track pointer but don't start audio service
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                Intent intent;

                if (isPlaylistPlaying())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Flip "current" track pointer but don't start audio service
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a
                // null mode counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch (currentRepeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the playlist position that onCreateItemContextMenu stored. An id of -1, or an
     * unknown group, goes to super; every group handled here returns true even when its guards
     * prevented any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = true;
        int handledId = item.getItemId();

        if (handledId != -1)
        {
            int groupId = item.getGroupId();
            Intent intent = null;
            AudioItem currentAudioItem;
            String eventName;
            String eventDescription;

            switch (groupId)
            {
                case 6:  // Track info
                {
                    if (playlist != null)
                    {
                        currentAudioItem = playlist.getItem(handledId);
                        if (currentAudioItem != null)
                        {
                            currentAudioItem.type.isStream();
                            pendingTrackItem = currentAudioItem;
                            // The progress dialog's onPrepareDialog reads pendingTrackItem and
                            // starts the fetch, so the item must be set before showDialog(3).
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1:  // Ringtone
                {
                    // Setting a sound is two stages. Without system write-settings access, that
                    // screen is requested first. With it, setRingtoneWithPermission handles
                    // storage permission and then sets the sound.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(1, handledId);
                        }
                        else  // Request feature
                        {
                            requestWriteSettingsPermission(1, handledId);
                        }
                    }
                    break;
                }
                case 2:  // Notification sound
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, handledId);
                        }
                        else  // Request feature
                        {
                            requestWriteSettingsPermission(2, handledId);
                        }
                    }
                    break;
                }
                case 3:  // Alarm sound
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(3, handledId);
                        }
                        else  // Request feature
                        {
                            requestWriteSettingsPermission(3, handledId);
                        }
                    }
                    break;
                }
                case 4:  // Share
                {
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            currentAudioItem = playlist.getItem(handledId);
                            if (currentAudioItem != null)
                            {
                                // An empty result falls back to sharing the app's share name,
                                // wrapped in the same listening_to format.
                                String text = buildNowPlayingText(currentAudioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppInfo.getShareName(Radio254441.this, accentColor));
                                }

                                // Create share Intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else  // Unable to find current track
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else  // No playlist
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Builds a PLAY intent for this track and wraps it in a PendingIntent that the
                // cache service fires once the download completes. Each PendingIntent gets a fresh
                // IdGenerator request code, so a pending download's intent is not matched with
                // another one. A second PendingIntent embedded in the extras reloads the saved
                // playlist through the manager.
                case 11:  // Download and play
                {
                    if (playlist != null)
                    {
                        currentAudioItem = playlist.getItem(handledId);
                        if (currentAudioItem != null)
                        {
                            if (currentAudioItem.isDownloadable() && !currentAudioItem.type.isStream())
                            {
                                PendingIntent autoplayPendingIntent;
                                int requestCode = IdGenerator.nextId();
                                Playlist playlist = this.playlist;
                                String trackName = currentAudioItem.title;
                                intent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", handledId);
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);

                                if (playlist != null)
                                {
                                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio254441_PlaylistManager.getPrefix());
                                if (trackName != null && !trackName.isEmpty())
                                {
                                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", trackName);
                                }

                                // The load intent for "Radio254441_playlist.json" travels inside
                                // the play intent, so the service can reload the list when it
                                // starts without this activity.
                                Intent loadPlaylistIntent = Radio254441_PlaylistManager.createLoadIntent(this, "Radio254441_playlist.json");
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                                autoplayPendingIntent = PendingIntent.getService(Radio254441.this, requestCode, intent, 0);

                                if (autoplayPendingIntent != null)
                                {
                                    // A bound cache service is asked directly. Otherwise
                                    // AudioCacheService is started with a DOWNLOAD intent whose
                                    // AUTOPLAY extra is true and which carries the same
                                    // PendingIntent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(currentAudioItem.uri, false, true, autoplayPendingIntent);
                                    }
                                    else  // Start background download service
                                    {
                                        intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", currentAudioItem.uri);
                                        intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);  // AudioService should start when done downloading
                                        intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                        startService(intent);
                                    }

                                    eventName = getEventName();
                                    eventDescription = getActivityTitleForAnalytics();
                                }
                                else  // Unable to create PendingIntent to autostart audio service
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12:  // Save
                {
                    if (playlist != null)
                    {
                        currentAudioItem = playlist.getItem(handledId);
                        if (currentAudioItem != null)
                        {
                            if (currentAudioItem.isDownloadable() && !currentAudioItem.type.isStream())
                            {
                                // Initiate download
                                if (audioCacheService != null)
                                {
                                    // Same download path as Download and play, but with no
                                    // autoplay intent, so the file is only saved.
                                    audioCacheService.downloadFile(currentAudioItem.uri);
                                }
                                else  // Start background download service
                                {
                                    intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", currentAudioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);  // Don't start AudioService -- just save
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13:  // Cancel Download
                {
                    // Cancelling is attempted only through a bound cache service; without one, no
                    // intent fallback is sent.
                    if (playlist != null && audioCacheService != null)
                    {
                        currentAudioItem = playlist.getItem(handledId);
                        if (currentAudioItem != null)
                        {
                            audioCacheService.cancelDownload(currentAudioItem.uri);
                        }
                    }
                    break;
                }
                case 14:  // Play
                case 15:
                {
                    // Groups 14 and 15 both play the selected position through playTrack.
                    playTrack(handledId);

                    eventName = getEventName();
                    eventDescription = getActivityTitleForAnalytics();
                    break;
                }
                case 16:  // Pause
                {
                    // Pause and Stop act only when the service is on this playlist and the
                    // selected position is its current track, so a menu on another row does
                    // nothing.
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean differentPlaylist = !playlist.isSamePlaylist(servicePlaylist);
                        boolean sameTrack = playlist.isCurrentIndex(handledId);

                        if (!differentPlaylist && sameTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17:  // Stop
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean differentPlaylist = !playlist.isSamePlaylist(servicePlaylist);
                        boolean sameTrack = playlist.isCurrentIndex(handledId);

                        if (!differentPlaylist && sameTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18:  // Restart
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean differentPlaylist = !playlist.isSamePlaylist(servicePlaylist);
                        boolean sameTrack = playlist.isCurrentIndex(handledId);
                        boolean replayNow = false;

                        if (!differentPlaylist && sameTrack)  // Same track -- need to replay
                        {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            // Restarting the current track rewinds the service and zeroes the
                            // cache's saved progress for that URI.
                            audioService.resetPosition();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(handledId), 0);
                            }

                            replayNow = true;
                        }
                        else if (audioCacheService != null)  // Reset the saved position in the cache
                        {
                            // For any other track only the saved progress in a bound cache service
                            // is reset, so the track plays from the beginning when it is next
                            // chosen.
                            audioCacheService.setProgress(playlist.getUri(handledId), 0);

                            replayNow = true;
                        }

                        if (replayNow)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                // The redraw lets rows that show saved progress reflect the reset.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:  // Delete
                {
                    if (playlist != null)
                    {
                        currentAudioItem = playlist.getItem(handledId);
                        if (currentAudioItem != null)
                        {
                            // Delete the file, if downloaded
                            if (audioCacheService != null)
                            {
                                // A bound cache service deletes the download directly; otherwise a
                                // DELETE intent with the item's URI starts the service to do it.
                                audioCacheService.deleteDownload(currentAudioItem.uri);
                            }
                            else  // Start background service
                            {
                                intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", currentAudioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else  // Nothing selected
        {
            return super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean trackInfoStillProcessing = false;
        Display display;

        super.onCreate(savedInstanceState);
        // Must be obtained before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The toolbar title is set from the activity's title string resource.
        setToolbarTitle(R.string.Radio254441_activity_title);

        // Set actual layout for control button section
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub inflates radio_controls as the control section. NO_ID leaves the inflated
            // root with the id from its own layout instead of overriding it. A null inflation
            // result hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The layout must contain the recycler view; it is used at once with no null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Loaded only once, since -1 marks the field as not yet initialised.
        if (accentColor == -1)  // Not initialized yet
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        if (savedInstanceState != null)
        {
            // Restores the track-info dialog state, the status text and the refresh flags, using
            // the same keys that onSaveInstanceState writes.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                // A fetch was still running at save time; below, this makes the playlist load with
                // a max age of 0.
                trackInfoStillProcessing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // setTrackTitle refreshes both statusText and the title view from the restored
                // text.
                setTrackTitle(statusText);
            }

            // The restored refresh flags must be in place before onCreateOptionsMenu runs, because
            // that method reads them.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        if (i != null)
        {
            // -1 when the extra is missing; refreshTrackList or onServiceConnected consumes the
            // value.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        // Explicit autoplay of track 0 is not requested on this path; only the AutoPlayTrack extra
        // can trigger playback.
        autoPlayPending = false;

        // Load audio tracks from an internal playlist resource
        if (!Radio254441_PlaylistManager.isLoadingOrExpanding(Radio254441.this))
        {
            // Skipped while the manager is already loading or expanding; that work's broadcast
            // will deliver the playlist instead. Expandable lists go through the manager.
            // Non-expandable lists are built in place from the four resource arrays and shown
            // immediately.
            playlistExpandable = Playlist.isExpandable(Radio254441.this, R.array.Radio254441_track_types, R.array.Radio254441_track_files);

            if (playlistExpandable)
            {
                refreshEnabled = true;
                // Max age 0 while a track-info fetch or dialog is in progress; otherwise one day
                // (86,400,000 ms).
                loadPlaylist(trackInfoStillProcessing || showingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio254441/radio_playlist_408352_260045_254441";
                builder = builder.addTracks(Radio254441.this, R.array.Radio254441_track_files, R.array.Radio254441_track_titles, R.array.Radio254441_track_descriptions, R.array.Radio254441_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                // Apart from addTracks, the direct build uses the same name and settings as the
                // shell that expandPlaylist publishes.
                playlist = builder.build();

                refreshTrackList();
            }
        }
        else  // Wait for broadcast and then load results of background expansion & save
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these flags here; after recreation they were
                // already restored from the bundle.
                boolean updatePlaylist = Playlist.isExpandable(Radio254441.this, R.array.Radio254441_track_types, R.array.Radio254441_track_files);

                playlistExpandable = updatePlaylist;
                refreshEnabled = updatePlaylist;
            }

            // If an expansion is still running, the spinner is requested, or stays pending until
            // the menu item exists.
            if (Radio254441_PlaylistManager.isExpanding(Radio254441.this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad placement uses the contentAdLayout container; onDelayedAdLoad repeats the
        // same call.
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the toolbar theme colour; onToolbarSwatchReady may repaint
        // later with the swatch's text colour.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched. The
     * platform builds each id once and then calls onPrepareDialog before every show, so content is
     * filled there, not here. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (id)
        {
            case 2:  // Track info
            {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // recording the scroll offset and a recreated activity does not
                                // reopen the dialog's state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:  // Getting track info
            {
                // Indeterminate because the fetch reports no progress; cancelling the dialog
                // cancels the running task.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // The task is cancelled and the dialog removed, not merely dismissed, so
                        // the next showDialog(3) rebuilds it and onPrepareDialog starts a fresh
                        // fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;
        MenuItem shareItem;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Pinned as an always-visible action with the share icon, or removed from the menu
        // altogether.
        if (shareVisible)
        {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeping a reference to the refresh item lets the spinner methods expand and collapse its
        // action view.
        if (refreshEnabled)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                // Applies a spin requested before the menu existed, for example by expandPlaylist
                // during onCreate.
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Repeats the content ad call from onCreate for an ad that loaded late.
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track-info fetch and drops the pending item and the service reference
     * before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position, then re-expands the playlist. Share prefers the service's
     * now-playing text and stream URI, then the playlist's current item, then the app share name.
     * Repeat items need a playlist. Shuffle items set processed to false after changing the mode,
     * so they also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share:
            {
                String text = "";

                // While the service is active its now-playing text is used, unless it is empty or
                // equals the no_track string; the current item's URI is then appended after a
                // space.
                if (audioService != null && audioService.isActive())
                {
                    // Use current station name
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem streamingItem = audioService.getCurrentItem();
                    if (streamingItem != null && streamingItem.hasUrl())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += streamingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With no active service, the share text comes from the playlist's current
                    // item, provided one is selected.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fallback when neither source produced text.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getShareName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                // The mode is stored, but the item still counts as unhandled here and falls
                // through to super.
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                processed = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track:
            {
                // Shows the no_current_track message without moving the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
            {
                processed = false;
            }
        }

        // Only unhandled items, plus the shuffle items, reach the superclass.
        return (processed ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Saves the list position on every pause so refreshTrackList can restore it later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Dialog 2: each of artist, album, year, stream info and description shows its heading,
     * divider and text when the text is non-empty, and hides all three otherwise. Dialog 3: the
     * fetch is chosen by item kind. Streams use StreamInfoTask2 unless the URL matches
     * lastFailedUrl, asset files use AssetInfoTask on an opened descriptor, and other files use
     * StreamInfoTask on the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:  // Track info
            {
                // Filled only while the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A missing or empty title shows the track_has_no_title text instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else  // No album text
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else  // No year text
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else  // No shoutcast text
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posting the scroll runs it after the text has been laid out, so
                            // scrollTo can reach the restored offset, for example one saved before
                            // rotation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else  // No description text
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:  // Getting track info
            {
                if (pendingTrackItem != null)
                {
                    boolean isStream = pendingTrackItem.type.isStream();

                    if (isStream)  // Retrieve track info for streaming URL
                    {
                        // A URL equal to the last failure shows empty info at once instead of
                        // retrying the source.
                        if (isNewFailedUrl(pendingTrackItem.uri))
                        {
                            final AudioItem audioItem = pendingTrackItem;
                            pendingTrackItem = audioItem;
                            StreamInfoTask2.ResultCallback callback = new Radio254441StreamInfoCallback(this, audioItem);

                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { audioItem.uri });
                        }
                        else  // Don't retry broken source
                        {
                            // Passing TrackInfo2.empty() makes showTrackInfo take its unavailable
                            // branch and show only the title and description.
                            showTrackInfo(pendingTrackItem, TrackInfo2.empty());
                        }
                    }
                    else  // Retrieve track info for MP3 or other local file
                    {
                        final AudioItem audioItem = pendingTrackItem;
                        pendingTrackItem = audioItem;
                        TrackInfoListener callback = new Radio254441TagInfoListener(this, audioItem);

                        // Assets are opened through the AssetManager, so the path is relative to
                        // the assets root.
                        if (audioItem.isAsset())  // Parse info from asset file
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String assetPath = audioItem.uri;

                                // With audioFolder "tracks" and uri "a.mp3" the asset path becomes
                                // "tracks/a.mp3"; a null or empty folder leaves the uri unchanged.
                                if (playlist.audioFolder != null && !"".equals(playlist.audioFolder))
                                {
                                    assetPath = playlist.audioFolder + "/" + assetPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e)
                            {
                                e.printStackTrace();

                                // On an open failure nothing is running, so the task and pending
                                // item are cleared and a blank-info runnable is posted for this
                                // item.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Radio254441BlankTrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else  // Retrieve track info from file by its location
                        {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else  // No pending track
                {
                    // The dialog was shown with no item to look up, so an error runnable is posted
                    // instead of starting a fetch.
                    if (handler != null)
                    {
                        handler.post(new Radio254441TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean handled;

        handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    /**
     * Request codes 1 to 3 are the sound types that setRingtoneWithPermission passed, and
     * pendingRequestCode holds the playlist position. An empty grantResults array means the
     * request was cancelled and is treated as a denial. Both pending values are cleared after
     * every result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:  // Ringtone
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:  // Notification sound
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:  // Alarm sound
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Clearing after every code prevents a later, unrelated permission result from acting on
        // this request's position.
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react to a restart: a playlist the manager has EXPANDED is
        // expanded again, and a SAVED one is reloaded with a one-day max age; other statuses do
        // nothing.
        if (playlistExpandable)
        {
            AdManager.onRestart();
            PlaylistStatus expanderStatus = Radio254441_PlaylistManager.getStatus(this);
            if (expanderStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (expanderStatus == PlaylistStatus.SAVED)
            {
                // Reload expanded playlist
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the activity is being kept across a configuration change; onPause resets the
        // flag to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The item being fetched is parcelled only when one
     * exists. The dialog's scroll offset is captured only while it is showing, and without it
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Written even when null, so a restored activity gets null rather than a stale value.
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // Saves the pending-spin and refresh flags so the menu can be rebuilt correctly after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start, so a preference change made elsewhere takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The pending flag stops a second bind before the first connects; the START intent and its
        // player type extra create the service if needed.
        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;

            Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Register audio broadcast receiver
        if (audioServiceReceiver == null)
        {
            // Receivers are registered through LocalBroadcastManager, so they hear only broadcasts
            // sent within this app's process. The null checks mean each receiver is registered at
            // most once between onStart and onStop.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register ringtone broadcast receiver
        if (setRingtoneReceiver == null)
        {
            // Listens for the result of SetRingtoneService: the sound was set, or an error
            // occurred.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register playlist manager broadcast receiver
        if (playlistManagerReceiver == null)
        {
            // Covers every outcome the playlist manager reports: loaded, not loaded, saved,
            // expanded, or an error.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date if the service is already connected; otherwise
        // onServiceConnected does it later.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The expandable playlist is saved on stop unless the manager is saving or expanding it.
        if (playlistExpandable && !Radio254441_PlaylistManager.isSavingOrExpanding(Radio254441.this))
        {
            // Saving is skipped while the manager is saving or expanding, since that work writes
            // the same file.
            savePlaylist();
        }

        // The cache sync task touches views when it finishes, so it is cancelled before the
        // activity stops.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding here pairs with the bind in onStart, and clearing both flags lets the next
        // onStart bind again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBindPending = false;
        }

        // Unregister audio broadcast receiver
        if (audioServiceReceiver != null)
        {
            // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone broadcast receiver
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist manager broadcast receiver
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so that they are found again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();

        // Blinking stops, and the time view is made visible so it does not stay hidden. The
        // progress updater is also removed so it stops rescheduling itself.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch, and the controls background is then left unchanged. The text colour
        // is applied either way; -1 there makes applyToolbarColor fall back to the theme.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The activity's layout is audio_main.
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder<AudioService> binder;

            // The binder is cast to ServiceBinder<AudioService> and the service is taken from its
            // serviceReference.
            binder = (ServiceBinder<AudioService>) service;
            audioService = binder.serviceReference.get();
            // serviceBindPending is left set here; onStop clears both flags.
            serviceBound = true;

            updatePlaybackUi();

            // If the service is already paused on this playlist, the clock starts blinking to
            // match.
            if (audioService != null && isPlaylistPlaying())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            // Refresh playlist once
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already holds this playlist keeps it, and the activity and
                // adapter adopt the service's instance so both share one object. A service with no
                // playlist, or an empty one, receives the activity's playlist. A service on a
                // different playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)  // Audio service has a playlist
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else  // Audio service has no playlist yet
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // Same rule as refreshTrackList: play the requested track only if the service is
                // stopped, or paused on another playlist, then clear the request.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Unlike the track-specific branch, a pending autoplay here starts track 0
                    // without checking the service state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; the audioService reference remains until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)service;
            audioCacheService = binder.serviceReference.get();
            cacheServiceBound = true;

            // The current file name is set before the cache state is loaded from
            // "Radio254441_cache.dat".
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio254441_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The pending cache task is dropped along with the bound flag.
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Handles playback broadcasts from AudioService, but only while the service is on this
     * activity's playlist, so events from playback of another list do not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioService.PlaybackState state;
            String action = intent.getAction();
            String nowPlayingText;
            String errorMessage;
            // Checked once per broadcast, before the action is examined.
            boolean isRadioPlaying = isPlaylistPlaying();

            if (isRadioPlaying)
            {
                if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action))
                {
                    // The state arrives as an enum name string and is turned back into a
                    // PlaybackState with valueOf.
                    state = AudioService.PlaybackState.valueOf(intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE"));
                    intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);

                    // Update Play and Pause button states
                    switch (state)
                    {
                        // Playing refreshes the controls and the progress chain, shows Pause, and
                        // stops the blink with the clock left visible.
                        case Playing:
                        {
                            updatePlaybackUi();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused shows Play and starts the blink so the clock flashes.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;
                        }
                        // While preparing, the title comes from the service, Pause is shown so the
                        // user can stop, and progress resets to 0 and "0:00".
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets the seek bar, which is looked up here if missing, and the
                        // clock, shows Play, stops the blink, and clears the title.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the title unless it already shows the no-track text
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                // The title is cleared only when it exists and is not already the
                                // no_track text, so that text survives a stop; a null statusText
                                // leaves it as it is.
                                setTrackTitle("");
                            }
                            break;
                        }
                    }

                    // Each state change redraws every row, so the per-row playing indicators
                    // follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action))
                {
                    // SEEK_POSITION defaults to 0 when absent. The position is formatted for the
                    // clock and also moves the seek bar when there is one.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else  // Track progress without seek bar
                    {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else  // Stream sent a song name
                    {
                        // Blank the update while stopped, unless the no-track text is showing
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            // A song name that arrives while the service is stopped is blanked,
                            // unless the title currently shows the no_track text, in which case
                            // the new text is shown.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the track title; a missing message leaves the title
                    // unchanged.
                    errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Audio Cache Service Broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Both expected actions from SetRingtoneService are matched, and neither branch does anything
     * yet.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        // Handles response from SetRingtoneService
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the activity's
     * playlist, keeping the previous repeat mode and the current shuffle mode. It is reconciled
     * with the service and pushed into the list, and a loaded one is saved again. NOT_LOADED falls
     * back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Previously saved playlist loaded -- grab result
                boolean updateService;
                // updateService is decided before the playlist is replaced: the service is updated
                // only if it had no playlist or held the old one.
                Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
                updateService = (audioService != null && (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)));
                // Repeat and shuffle are read from the old playlist before it is replaced, since
                // getPlaylistMode looks at `playlist` first.
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedPlaylist = Radio254441_PlaylistManager.getPlaylist();

                if (updatedPlaylist != null)
                {
                    // The new playlist takes the carried-over modes before syncServicePlaylist
                    // hands it to the service.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Sync up the playlist with the list view
                    refreshTrackList();

                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    // When the service held no playlist or the same one, it is pointed at the new
                    // object.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the controls are refreshed, and the blink restarts if the
                    // service is paused on this playlist.
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt by expansion, whose result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService;
                Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
                updateService = (audioService != null && (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedPlaylist = Radio254441_PlaylistManager.getPlaylist();

                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Sync up the playlist with the list view
                    refreshTrackList();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra is a PlaylistStatus enum name. Only ERROR_EXPANDING has visible
                // handling, stopping the spinner that expandPlaylist started.
                String statusCode = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    PlaylistStatus whichStatus = PlaylistStatus.valueOf(statusCode);

                    switch (whichStatus)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex", plus the playlist's player state name
     * and current index, in this activity's private preferences. Nothing is saved without a layout
     * manager.
     */
    private void saveListState()
    {
        int currentPlayingIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        if (layoutManager != null)
        {
            currentPlayingIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPlayingIndex == RecyclerView.NO_POSITION)  // No view is fully visible because the first item in the list is bigger than (and covering) the visible area
            {
                currentPlayingIndex = 0;
            }

            // Save the list position
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", currentPlayingIndex);

                    // Save other state
                    if (playlist != null)
                    {
                        // The player state and current track are saved only when a playlist
                        // exists.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Reports whether the service is attached to this playlist, judged by isSamePlaylist, and not
     * whether audio is actually playing; it is false whenever the service or the playlist is null.
     */
    private boolean isPlaylistPlaying()
    {
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        return (audioService != null && playlist != null && playlist.isSamePlaylist(servicePlaylist));
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // result starts as null, so the first block always runs. The order is: the playlist's
        // mode; else the service's mode when there is no playlist; else the saved preference; else
        // SEQUENTIAL. A playlist with a null mode skips the service and goes straight to the
        // preference.
        Playlist.ShuffleMode result = null;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
        }

        if (result == null)
        {
            SharedPreferences prefs = getAudioPreferences();
            String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
            // The saved value is the enum name written by setShuffleMode and is converted back
            // with valueOf.
            result = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return result;
    }

    private SharedPreferences getAudioPreferences()
    {
        // The preferences file named for the audio activity is shared by setShuffleMode,
        // setRepeatMode and getPlaylistMode.
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    /**
     * On API 23 and later the system write-settings permission is checked with
     * Settings.System.canWrite; older releases grant it at install, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean settingsEnabled;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            settingsEnabled = Settings.System.canWrite(this);
        }
        else // Below API 23
        {
            settingsEnabled = true;
        }

        return settingsEnabled;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tmgr;
        int type;
        boolean result = true;

        // A missing TelephonyManager is assumed to mean phone hardware is present; only a phone
        // type of NONE returns false.
        tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tmgr != null)
        {
            type = tmgr.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Update the playback controls to match the audio service
     */
    private void updatePlaybackUi()
    {
        // Acts only while the service is on this playlist. An active service, playing or paused,
        // sets the title when the title view is unset, shows the clock, and restarts the progress
        // chain if playing. An inactive one just shows "0:00". The buttons then follow isPlaying.
        int currentProgress;

        if (audioService != null && isPlaylistPlaying())  // Update controls
        {
            if (audioService.isActive())  // Currently playing or paused
            {
                // The title is taken from the service only when the view is not cached yet;
                // playTrack clears the cache to force this.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                currentProgress = audioService.getCurrentPosition();
                if (currentProgress != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(currentProgress));
                }
                else  // Use indeterminate progress
                {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // The queued updater is removed before posting again, so repeated calls leave
                    // a single one-second chain instead of several.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startRefreshSpinner()
    {
        boolean isSpinning = true;

        // With the menu item present the action view is expanded now and no pending spin is
        // recorded. Without it, refreshSpinning stays true so onCreateOptionsMenu can start the
        // spin later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            isSpinning = false;
        }

        refreshSpinning = isSpinning;
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            // The pending-spin flag is cleared even when there is no menu item to collapse.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio254441.PlaylistManager.action.SAVE", null, this, Radio254441_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio254441_playlist.json");

        // The manager reads the playlist from its static holder, so it must be set before the SAVE
        // intent is started; the PLAYLIST_SAVED reply has no effect here.
        Radio254441_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * On a background thread, checks each playlist item's entry in the cache service against the
     * files on disk and against the current playback, correcting the entries' flags and states. It
     * returns whether anything changed, and onPostExecute redraws the list only then. The activity
     * field must be set before execute, since every step reads the activity's playlist and
     * services through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio254441 activity;

        /**
         * Does nothing unless both the playlist and the cache service exist; the result is then
         * false.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            String src;
            boolean changed = false;
            boolean playlistPlaying;
            AudioItem playlistCurrentAudioItem;
            CacheItem.CacheState cacheState;
            CacheItem cacheItem;
            boolean cacheFound;
            int count;
            AudioItem audioItem;
            boolean sameAudioItem;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // With caching disabled, cacheFound is always false, so every flagged item loses
                // its flag and every DOWNLOADED item is reset to NONE.
                boolean saveOnDownload = CacheSettings.isCacheEnabled();
                // Only with auto-download on are QUEUED entries submitted for download again.
                boolean keepQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // The current item is compared only when the service is on this playlist;
                    // otherwise AudioItem.empty() is used in its place.
                    playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    playlistCurrentAudioItem = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    count = activity.playlist.size();
                    // The loop checks for cancellation on each item and stops early if the task
                    // has been cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            src = audioItem.uri;
                            sameAudioItem = audioItem.isSameAs(playlistCurrentAudioItem);

                            // The file checks below apply only to entries the cache service
                            // reports as downloaded; the playback update after them applies to
                            // every item.
                            if (activity.audioCacheService.isDownloaded(src))
                            {
                                cacheItem = activity.audioCacheService.getItem(src);
                                if (cacheItem.cached)
                                {
                                    // An entry flagged as cached whose file cannot be found loses
                                    // its flag.
                                    cacheFound = (saveOnDownload && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists() : false);
                                    if (!cacheFound)  // Doesn't have a cache file
                                    {
                                        activity.audioCacheService.setItemFlag(src, false);
                                        changed = true;
                                    }
                                }
                                else  // Another item in the cache
                                {
                                    // An unflagged DOWNLOADED entry gains the flag if its file
                                    // exists; otherwise it is reset to NONE so the track downloads
                                    // again.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        cacheFound = (saveOnDownload && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists() : false);
                                        if (cacheFound)
                                        {
                                            activity.audioCacheService.setItemFlag(src, true);
                                        }
                                        else  // Doesn't have a cache file
                                        {
                                            // This will need to download again
                                            activity.audioCacheService.setItemStatus(src, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // The state is read from the item fetched earlier, so changes made
                                // just above through the service are not reflected in it.
                                cacheState = cacheItem.state;
                                // Queued, downloadable, non-stream items are sent to the download
                                // queue again.
                                if (keepQueued && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Add it to the queue
                                    if (audioItem.isDownloadable())
                                    {
                                        if (!audioItem.type.isStream())  // Not a live stream
                                        {
                                            activity.audioCacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistPlaying ||
                                                !sameAudioItem))
                                {
                                    // A PLAYING or STREAMING mark on anything other than the item
                                    // the service is on is stale, so it becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(src, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playlistPlaying &&
                                    sameAudioItem)
                            {
                                // The current item is marked STREAMING or PLAYING while the
                                // service plays, and PAUSED while paused, whether or not it is
                                // downloaded.
                                if (activity.audioService.isPlaying())
                                {
                                    cacheState = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    activity.audioCacheService.setItemStatus(src, cacheState);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(src, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else  // AudioService not loaded
                {
                    // Without the audio service only the file checks run, and the continue
                    // statements skip entries that need no change.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            src = audioItem.uri;

                            if (activity.audioCacheService.isDownloaded(src))
                            {
                                cacheItem = activity.audioCacheService.getItem(src);
                                if (cacheItem.cached)
                                {
                                    cacheFound = (saveOnDownload && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists() : false);
                                    if (cacheFound)  // Has a cache file
                                    {
                                        continue;
                                    }
                                    else  // Doesn't have a cache file
                                    {
                                        activity.audioCacheService.setItemFlag(src, false);
                                    }
                                }
                                else  // Another item in the cache
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    cacheFound = (saveOnDownload && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists() : false);
                                    if (cacheFound)
                                    {
                                        activity.audioCacheService.setItemFlag(src, true);
                                    }
                                    else  // Doesn't have a cache file
                                    {
                                        // This will need to download again
                                        activity.audioCacheService.setItemStatus(src, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after a flag or status was updated, so unchanged
                                // entries do not trigger a redraw.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The flag is boxed because this raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean from doInBackground is unboxed; the list is redrawn only when something
            // changed and the task was not cancelled.
            boolean changed = ((Boolean)result).booleanValue();

            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
