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
import android.graphics.Color;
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
 * Radio activity: a playlist of streams with playback controls and track info.
 */
public class Radio187571 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Preferences name and keys
    private static final String PREFS_NAME                  = "net.mivorio.dev260045.app408352.AudioActivity";
    /**
     * Keys inside the PREFS_NAME preferences file under which setShuffleMode and setRepeatMode
     * store the chosen mode's enum name, for example "SHUFFLE" or "ONE_TRACK".
     */
    private static final String PREF_KEY_PLAYLIST_MODE      = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE        = "REPEAT_MODE";

    // Menu item groups
    private static final int GROUP_ID_RINGTONE              = 1;
    /**
     * Context menu group ids: onContextItemSelected switches on the group id to pick the action
     * while the item id carries the track index, so every value here must stay distinct.
     * onCreateItemContextMenu adds only the track info, share and three sound groups.
     */
    private static final int GROUP_ID_NOTIFICATION_SOUND    = 2;
    private static final int GROUP_ID_ALARM_SOUND           = 3;
    private static final int GROUP_ID_SHARE                 = 4;
    private static final int GROUP_ID_DOWNLOAD              = 11;
    private static final int GROUP_ID_PLAY_DOWNLOAD         = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD       = 13;
    private static final int GROUP_ID_PLAY                  = 14;
    private static final int GROUP_ID_PLAY_OTHER            = 15;
    private static final int GROUP_ID_PAUSE                 = 16;
    private static final int GROUP_ID_STOP                  = 17;
    private static final int GROUP_ID_RESET                 = 18;
    private static final int GROUP_ID_DELETE_DOWNLOAD       = 19;
    private static final int GROUP_ID_TRACK_INFO            = 6;

    // Ringtone types
    private static final int RINGTONE_TYPE_PHONE            = RingtoneManager.TYPE_RINGTONE;
    /**
     * These alias the platform RingtoneManager type constants, so the type handed to
     * SetRingtoneService is the platform's own value; getRingtoneLabel accepts only these three.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION     = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM            = RingtoneManager.TYPE_ALARM;

    private static boolean enabled = true;

    // Dialog IDs
    private static final int DIALOG_ID_TRACK_INFO           = 2;
    /**
     * Managed dialog ids used with showDialog and removeDialog: the track info dialog shows
     * results, and the getting-track-info progress dialog is the one whose preparation starts the
     * fetch.
     */
    private static final int DIALOG_ID_GETTING_TRACK_INFO   = 3;

    // Permission request codes
    private static final int REQUEST_WRITE_STORAGE_PERMISSION   = 1;    // Request to set ringtone
    /**
     * Codes 1 to 3 both label the storage permission request and select the sound kind:
     * startRingtoneRequest, onRequestPermissionsResult and the write-settings path all map 1 to
     * phone ringtone, 2 to notification and 3 to alarm. The value 50 only labels the return from
     * the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_2 = 2;    // Request to set notification sound
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_3 = 3;    // Request to set alarm sound
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION  = 50;   // Request to write settings

    // Controls color
    private int controlsColor;

    // Item we're getting track info for
    AudioItem trackInfoItem;

    // Etc
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced wholesale by the playlist manager's result or by the service's own instance when
     * isSameAs matches, so code reads this field afresh rather than holding an earlier reference.
     */
    private Playlist playlist;
    /**
     * Color.WHITE means not yet resolved; onCreate then loads the app accent color, which is
     * passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor                         = Color.WHITE;

    // Services
    private AudioService audioService;
    /**
     * Set by cacheConnection; the download and delete actions send plain intents to
     * AudioCacheService when it is null, while cancel and reset-progress need it bound.
     */
    private AudioCacheService cacheService;

    // State
    private CacheLoader bindingHolder;
    private PlayerType playbackType          = PlayerType.STREAM;
    /**
     * -1 means no pending auto-play; onCreate reads it from the AutoPlayTrack intent extra, and
     * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
     * service plays it and sets it back to -1.
     */
    private int autoPlayTrack                = -1;
    private boolean playFirstPending;
    /**
     * Set when the framework asks this instance for a retained object during a configuration
     * change, and cleared on every pause.
     */
    private boolean instanceRetained;
    /**
     * -1 in both means no sound request is pending; they carry the request code and track index
     * across the permission dialogs and the system settings screen, and the flow resets them once
     * the request completes or is declined.
     */
    private int pendingRingtoneType          = -1;
    private int pendingItemIndex             = -1;
    /**
     * Scroll offset of the info dialog's scroll view, saved only while that dialog is showing and
     * reapplied by onPrepareDialog when a description is present.
     */
    int trackInfoScrollY;
    private Toast toast                      = null;
    /**
     * Starts as white with the 0x20000000 bit cleared, which is 0xDFFFFFFF; it keeps that value
     * when applyThemeColor cannot resolve the toolbar_theme attribute.
     */
    private int themeColor                   = Color.WHITE & ~0x20000000;
    private int resolvedColor                = themeColor;

    // Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Looked up only in the Stopped broadcast handler and cleared in onStop; while it is null,
     * positionUpdater and position broadcasts update only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * audioServiceBound turns true only in onServiceConnected; bindRequested covers the gap
     * between bindService and that callback so onStart does not bind twice. onStop clears both
     * after unbinding.
     */
    private boolean audioServiceBound        = false;
    private boolean bindRequested            = false;
    private boolean cacheBound;

    /**
     * Created first in onCreate; all three receivers go through it, so they hear only broadcasts
     * sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // Cache update task
    private CacheUpdateTask cacheTask;

    // Track info task
    TrackInfoTask infoTask;

    // Track info data
    String trackInfoTitle;
    /**
     * The trackInfo* strings are what the info dialog displays: showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and an empty or null value
     * hides that section, except the title, which shows a fallback text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared against an item's uri by isNewBadHtml, and saved to and restored from the bundle
     * under "LastBad7Html"; volatile so a read on any thread sees the latest write.
     */
    volatile String lastBadHtml;

    // Track option handling
    private boolean ringtoneMenuEnabled      = false;
    /**
     * Ringtone, notification and alarm entries start disabled and share enabled; each flag is
     * checked both when the context menu is built and again when its item is picked.
     */
    private boolean notificationMenuEnabled  = false;
    private boolean alarmMenuEnabled         = false;
    private boolean shareMenuEnabled         = true;
    /**
     * Controls only the toolbar share action: true makes it an always-shown icon, false removes it
     * from the menu.
     */
    private boolean shareActionVisible       = true;

    // True if the playlist can be expanded
    private boolean playlistExpandable;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Options menu items we need to reference
    private MenuItem refreshItem;
    /**
     * refreshProgress records that refresh progress should show but the refresh item did not exist
     * yet, so onCreateOptionsMenu expands it later; refreshNeeded decides whether the refresh item
     * stays in the menu at all. Both survive recreation through the bundle.
     */
    private boolean refreshProgress;
    private boolean refreshNeeded;

    // Track info stuff
    boolean showingTrackInfo;

    // Track time blinking
    private boolean timeBlinkOn              = false;

    // Status text shown in the controls
    private String statusText;

    // Ties the seekbar, elapsed time, and handler together
    private final Handler handler      = new Handler();


    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int lastRotation = -1;

    /** Swatch stuff **/
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * A swatch of -1 leaves the controls bar as it is; any other value becomes its background. The
     * toolbar color always goes on to applyThemeColor, where Color.WHITE selects the theme's own
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            controlsColor = swatchColor;

            // The stub was inflated with View.NO_ID, so this lookup finds the controls only when
            // the radio_controls layout root itself carries the music_controls id.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColor(toolbarColor);
    }

    /** Activity title/theme support **/
    @Override
    protected String getActivityTitleForAnalytics() {
        return Radio187571.this.getString(R.string.Radio187571_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /** Parent activities support **/
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Blinks the elapsed time while paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it, so visibility alternates; with
            // the flag false at first, the first tick hides the time and the next shows it. Code
            // that stops the blinker sets the view visible itself because the last tick may have
            // hidden it.
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Positions updator for playing track.
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position once and, while the service still reports playing,
            // reposts itself one second later, so the poll ends by itself after a pause or stop. A
            // position of -1 means the service has none and shows as 0:00. It posts on the seek
            // bar when that exists, otherwise on the time view.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Dialog handling/creation **/
    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed-dialog mechanism calls this once per id until removeDialog discards the
        // instance; the contents are filled in onPrepareDialog, which runs on every showDialog.
        // Both ways of dismissing the info dialog clear showingTrackInfo, which
        // onSaveInstanceState persists.
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Track info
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

            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next showDialog builds a new one and onPrepareDialog starts a fresh
                // fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }

    }

    /**
     * For the info dialog it copies the trackInfo* fields into the inflated view, but only while
     * showingTrackInfo is set. For the progress dialog it starts the fetch for trackInfoItem:
     * streams through StreamInfoTask2, assets through AssetInfoTask and other items through
     * StreamInfoTask, each reporting to a callback built with this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                // Title
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the no-title string instead of hiding the row,
                    // unlike the other sections.
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each following section shows its heading, divider line and text only when its
                // string is non-empty. showTrackInfo blanks artist, album and year, so those three
                // appear only for values restored from the bundle.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }


                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream status text that showTrackInfo builds from online state, listener
                // counts and bitrate; empty when no stream info was used.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }


                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Finally, scroll to proper location
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted rather than called directly so the scroll runs after the new
                            // text has been laid out; an earlier scroll would be clamped to the
                            // old content height. The saved offset is reapplied only when a
                            // description exists.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            } // end if dialog visible
        } // end if
        else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // Works on a local copy because the failure path below and the fetch callbacks clear
            // trackInfoItem.
            final AudioItem theItem = trackInfoItem;
            if (theItem != null) {
                if (theItem.type.isStream()) {
                    boolean needToGetTrackInfo = false;
                    // A stream is queried only when its uri differs from lastBadHtml; otherwise no
                    // task runs and the info dialog opens with TrackInfo2.empty(), which shows
                    // just the item's title and description.
                    if (isNewBadHtml(theItem.uri)) {
                        needToGetTrackInfo = true;
                    }

                    if (needToGetTrackInfo) {
                        // trackInfoItem stays set while the task runs, so onSaveInstanceState can
                        // store it and a recreated activity knows a fetch was under way.
                        trackInfoItem = theItem;
                        StreamInfoTask2.ResultCallback callback = new Radio187571StreamInfoCallback(this, theItem);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        infoTask = task;
                        task.execute(theItem.uri);
                    }
                    else {
                        showTrackInfo(theItem, TrackInfo2.empty());
                    }
                }
                else {
                    trackInfoItem = theItem;
                    TrackInfoListener callback = new TrackInfoLoadedListener(this, theItem);

                    if (theItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String uri = theItem.uri;
                            // Asset paths are relative to the playlist folder when it is
                            // non-empty: folder "radio" with uri "a.mp3" opens "radio/a.mp3",
                            // while a null or empty folder opens "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            AssetFileDescriptor afd = this.getAssets().openFd(filename);
                            task.execute(afd);
                        }
                        catch (IOException ioex) {
                            // When the asset cannot be opened, the fetch is dropped, the task
                            // state cleared, and ShowTrackInfoTask for the item is posted to the
                            // handler instead.
                            ioex.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, theItem));
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(theItem.uri);
                    }
                }
            } // end if
            else {
                // With no item to fetch, TrackInfoFailureTask is posted to the handler rather than
                // starting any task.
                if (handler != null) {
                    handler.post(new TrackInfoFailureTask(this));
                }
            }
        }
    }

    /**
     * Storage-permission step of the sound-setting flow: records the request as pending, then
     * either sets the sound at once when storage permission is already granted or asks for it.
     * With a rationale needed, OK requests the permission using pendingRingtoneType, and any other
     * button or a cancel drops the pending request. Results arrive in onRequestPermissionsResult,
     * which reads pendingItemIndex, so both fields are set before any request.
     */
    private void startRingtoneRequest(int requestCode, int itemIndex) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio187571.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } // end if
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } // end if
        else {
            // The request code selects the sound kind: 1 phone ringtone, 2 notification, 3 alarm;
            // any other code sets nothing but still clears the pending state.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_PERMISSION:
                    setRingtoneFromItem(itemIndex, RINGTONE_TYPE_PHONE);
                    break;

                case REQUEST_WRITE_STORAGE_PERMISSION_2:
                    setRingtoneFromItem(itemIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_STORAGE_PERMISSION_3:
                    setRingtoneFromItem(itemIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Radio187571_playlist.json, passing maxCacheTimeMs
     * as the allowed age: onCreate passes a day normally and 0 when track info is showing or was
     * being fetched, onRestart a day. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * at PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxCacheTimeMs) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio187571.PlaylistManager.action.LOAD", null,
                this, Radio187571_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio187571_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheTimeMs);
        startService(intent);
    }

    /**
     * The same click listener serves OK and Cancel, so each caller switches on the button code it
     * receives.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Write-settings access is a runtime grant only from Android 6.0 (M); earlier versions report
     * it as available.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing telephony service counts as phone support; only a manager reporting
     * PHONE_TYPE_NONE returns false, which hides the ringtone entry and blocks setting a phone
     * ringtone.
     */
    private boolean hasPhoneSupport() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Ends a fetch: clears the task and item at once, then posts the UI work to the main-thread
     * handler so callers on any thread can use it. The posted run removes the progress dialog,
     * rebuilds the trackInfo* fields from the item and the stream info, and shows the info dialog;
     * showingTrackInfo is set before showDialog because onPrepareDialog fills the view only when
     * it is true.
     */
    void showTrackInfo(AudioItem theItem, TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            final AudioItem io = theItem;
            final TrackInfo2 in = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    final TrackInfo2 info = in;
                    final AudioItem theItem = io;

                    String newInfo = "";
                    // Stream info is used only when info is non-null and is not the object
                    // TrackInfo2.empty() returns. The title then gets the song title after a blank
                    // line, so item "Jazz One" and song "Blue" give "Jazz One", two line breaks,
                    // "Blue"; an empty song title leaves just the item title. The status text
                    // stacks online state, listeners, peak, maximum and bitrate one per line, and
                    // online == 0 reads as offline.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (theItem.title + newline + newline + info.getSongTitle()) : theItem.title;
                        newInfo = getString(info.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = theItem.title;
                    }
                    trackInfoShoutcast = newInfo;
                    // Blanked so onPrepareDialog hides the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";


                    trackInfoDescription = theItem.description;


                    // A newly opened dialog starts at the top; only a recreated one restores a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewBadHtml(theItem.uri);
                }
            });
        }
    }
    /**
     * True only when the service is bound, a playlist exists, and the service's playlist matches
     * it by isSameAs rather than by identity; prev and next routing, the play and pause buttons
     * and every audio broadcast hinge on it.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    // True if the cached file for this name exists in storage
    private boolean cacheFileExists(String fileName) {
        // Empty or null names and an unbound cache service count as not existing, so the cache
        // task then treats the download as unusable.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }


    /**
     * Expands the refresh item's action view; when the menu has not been created yet it only sets
     * refreshProgress so onCreateOptionsMenu can apply it.
     */
    private void updateRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgress = false;
        }
        else {
            refreshProgress = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred flag, so a later
     * menu creation does not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }



    // Sync the UI to the service's state.
    private void syncPlaybackUi() {
        // Does nothing unless the service holds this playlist. The title is fetched only when
        // trackTitleView is null, which playTrack and onStop force; after that the title follows
        // broadcasts. While playing, a pending position poll on the time view is removed before a
        // new one is queued a second later, so repeated syncs do not stack polls there.
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean started = audioService.hasTrack();
            if (started) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText( "0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(positionUpdater);
                        timeCurrentView.postDelayed(positionUpdater, 1 * 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * On connect it takes the service from the binder, syncs the UI and restarts the blink if
     * paused, then reconciles playlists: a non-empty service playlist that isSameAs ours replaces
     * our field and goes into the adapter; an empty or missing one is replaced by ours; a
     * different non-empty one is left alone. Then a pending auto-play track is played and the
     * pending values cleared.
     */
    private ServiceConnection audioConnection     = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder    = (ServiceBinder)service;
            audioService           = (AudioService)binder.serviceRef.get();
            audioServiceBound       = true;

            syncPlaybackUi();


            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // The receiver only reacts to state changes, so a pause reached before
                        // binding is shown here by starting the blink.
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }


            // We're all set
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        // Same playlist - save it
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter is null until refreshPlaylistView first runs, hence the
                        // check.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    // Need to send the service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                if (autoPlayTrack >= 0) {
                    // Plays only when the service is stopped or paused on another playlist; paused
                    // on this playlist keeps the paused track, and a playing service is left
                    // alone. The pending values are cleared in every case.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };


    /**
     * Publishes the current playlist through the manager's static setCurrentPlaylist before
     * starting the SAVE request, since the intent carries only the file name; the PLAYLIST_SAVED
     * reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio187571.PlaylistManager.action.SAVE",
                null, this, Radio187571_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio187571_playlist.json");
        Radio187571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Once bound, the cache service gets audio_cache.dat as its current file and is asked to load
     * Radio187571_cache.dat. On disconnect the bound flag and bindingHolder are cleared while
     * cacheService keeps its last reference.
     */
    private ServiceConnection cacheConnection     = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder    = (ServiceBinder)service;
            cacheService            = (AudioCacheService)binder.serviceRef.get();
            cacheBound              = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadFile("Radio187571_cache.dat");

        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound   = false;
            bindingHolder = null;
        }
    };

    /**
     * Background pass that reconciles the cache service's records with files on storage and with
     * what the audio service is playing, returning true when any record changed so onPostExecute
     * redraws the list. Every read goes through the activity field, and the loops check
     * isCancelled before each item, so cancel(true) from onStop ends the pass early.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        // Parent activity
        Radio187571 activity;

        @Override protected void onCancelled() {
        }
        @Override
        protected Boolean doInBackground(Void... param) {
            boolean updated         = false;
            Playlist theList      = activity.playlist;
            if (theList != null && activity.cacheService != null) {
                boolean umount      = CacheSettings.isCacheEnabled();
                boolean autoQueue   = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Check to see if the service is playing
                    boolean svcIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // svcIsPlaying is true when the service holds this playlist, whether or not
                    // audio is running; otherwise isCurrent is decided against AudioItem.empty().
                    AudioItem theItem = svcIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ii++) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null ) {
                            String name     = item.uri;
                            boolean isCurrent = item.isSameItem(theItem);
                            // For each downloaded item: a record flagged cached keeps the flag
                            // only when umount is true and its file exists, otherwise the flag is
                            // cleared; a record not flagged but in DOWNLOADED state gains the flag
                            // when its file exists and is reset to NONE when not. With umount
                            // false, every cached flag is cleared and every DOWNLOADED record
                            // reset.
                            if (activity.cacheService.isDownloaded(name)) {
                                CacheItem cacheItem = activity.cacheService.getItem(name);
                                if (cacheItem.cached) {
                                    boolean canCache = false;
                                    if (umount) {
                                        canCache = activity.cacheFileExists(cacheItem.fileName);
                                    }

                                    if (!canCache) {
                                        // We can't cache, so mark it as not being downloaded
                                        activity.cacheService.setItemFlag(name, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canCache = false;
                                        if (umount) {
                                            canCache = activity.cacheFileExists(cacheItem.fileName);
                                        }

                                        if (canCache) {
                                            activity.cacheService.setItemFlag(name, true);
                                        }
                                        else {
                                            // Reset it to NONE
                                            activity.cacheService.setItemStatus(name, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not streams start downloading; a PLAYING or STREAMING record
                                // that is not the current item of a service holding this playlist
                                // becomes STOPPED, so only the current item keeps a playing state.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!svcIsPlaying || !isCurrent) {
                                        activity.cacheService.setItemStatus(name, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            } // end if

                            // The service is playing - update the track state
                            if (svcIsPlaying && isCurrent) {
                                // The current item's record then mirrors the service: STREAMING or
                                // PLAYING while audio runs, PAUSED when paused, and untouched when
                                // stopped. This runs whether or not the item was downloaded.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(name, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(name, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(name, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the storage reconciliation runs, and playing states
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ii++) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String name = item.uri;
                            if (activity.cacheService.isDownloaded(name)) {
                                CacheItem cacheItem = activity.cacheService.getItem(name);
                                if (cacheItem.cached) {
                                    boolean canCache = false;
                                    if (umount) {
                                        canCache = activity.cacheFileExists(cacheItem.fileName);
                                    }

                                    if (!canCache) {
                                        // We can't cache, so mark it as not being downloaded
                                        activity.cacheService.setItemFlag(name, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canCache = false;
                                    if (umount) {
                                        canCache = activity.cacheFileExists(cacheItem.fileName);
                                    }

                                    if (canCache) {
                                        activity.cacheService.setItemFlag(name, true);
                                    }
                                    else {
                                        // Reset it to NONE
                                        activity.cacheService.setItemStatus(name, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {

            }

            return new Boolean(updated);
        }
        @Override
        protected void onPostExecute(Boolean result) {

            // A cancelled run leaves the list alone even when records changed.
            if (!this.isCancelled()) {
                if (result && activity.recyclerView != null)  {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)  {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores track-info and menu state from the bundle, then gets
     * a playlist by one of three routes: build it from resource arrays when not expandable, ask
     * the manager to load it when expandable, or, while the manager is already loading or
     * expanding, only restore the refresh state and wait for its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // Need to set this up first, in case we have to leave early
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio187571_activity_title);

        // Inflate the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead
            // of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields are null on a new instance, so these lookups run here; updatePlayPauseButtons
        // uses the same lazy lookup, so either may run first.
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

        // setHasFixedSize tells RecyclerView that adapter content changes do not alter its own
        // size, letting it skip a full relayout on updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == Color.WHITE) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean showing = false;

        // Saved data
        if (null != bundle) {
            showing = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing;
            lastBadHtml = bundle.getString("LastBad7Html");

            // A saved item means a track-info fetch was running when state was saved; showing then
            // also becomes true, which makes loadPlaylist below pass a zero age instead of a day.
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showing = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // The last status text goes into the title view before the service is bound, so the
            // title is not blank meanwhile.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgress = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded   = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // get intent data
        Intent intent = getIntent();

        // Did we get an intent?
        if (intent != null) {
            // -1 when the extra is absent; a non-negative index is played once a playlist and a
            // bound service are both available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // While the manager is already busy, no second LOAD is sent and no list is built here;
        // PlaylistManagerReceiver picks up the manager's result.
        if (!Radio187571_PlaylistManager.isLoadingOrExpanding(this)) {
            // Update the playlist
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio187571_track_types,
                            R.array.Radio187571_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !showing ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with automatic expand mode and repeat OFF; getShuffleMode yields SEQUENTIAL here
                // because neither playlist nor service exists yet.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio187571/radio_playlist_408352_260045_187571";

                // Set the data
                Playlist.PlaylistExpander data = expander
                        .fromResources(this,
                                R.array.Radio187571_track_files,
                                R.array.Radio187571_track_titles,
                                R.array.Radio187571_track_descriptions,
                                R.array.Radio187571_track_types);
                // Set the modes
                data.expandMode = Playlist.ExpandMode.AUTOMATIC;
                data.shuffleMode = getShuffleMode();
                data.repeatMode = Playlist.RepeatMode.OFF;
                // Needed by the manager - must be a class for the same activity that will
                // be referenced at runtime
                data.className = getClass().getName();

                // Get the playlist
                playlist = data.build();

                // Refresh the view
                refreshPlaylistView();


            }
        }
        else {
            // Only a fresh start recomputes expandability; after recreation the bundle has already
            // restored both flags.
            if (bundle == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio187571_track_types,
                                R.array.Radio187571_track_files);
                refreshNeeded   = playlistExpandable;
            }

            if (Radio187571_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Color.WHITE asks applyThemeColor for the theme's toolbar text color; the swatch callback
        // may later apply a different color.
        applyThemeColor(Color.WHITE);
    } // end onCreate()


    // Applies the theme color
    private void applyThemeColor(int toolbarColor) {
        // Color.WHITE selects the text color of the theme named by the toolbar_theme attribute,
        // and when that attribute resolves to 0 themeColor keeps its previous value. resolvedColor
        // is the tint of themeColor for that theme. themeColor is then applied as an SRC_IN filter
        // to the play, pause and stop images, recolouring their opaque pixels, and as the text
        // color of the title and time.
        if (toolbarColor == Color.WHITE) {
            // Get default color
            int toolbarColorId = ThemeUtils.getThemeId(this, R.attr.toolbar_theme);
            if (toolbarColorId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarColorId));
                themeColor = toolbarColor;
            }
        }
        else {
            themeColor = toolbarColor;
        }

        resolvedColor = themeColor;
        int toolbarColorId = ThemeUtils.getThemeId(this, R.attr.toolbar_theme);
        if (toolbarColorId != 0) {
            resolvedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarColorId), themeColor);
        }


        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }


        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    } // end applyThemeColor()


    @Override
    public void onDelayedAdLoad() {
        // After the base class handles the delayed load, the content ad container is loaded again.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reads the preferred player type, binds to the service with a START action intent carrying
     * player type 3 when no binding exists or is pending, registers the three local receivers that
     * onStop removed, and syncs the controls with whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Preferred player type
        playbackType = PodcastPreferences.getPlayerType(this);

        // bindRequested stays true until onStop, so a second onStart before the connection
        // callback does not bind again.
        if (!audioServiceBound && !bindRequested) {
            // Bind or start the audio service if it's not already started
            bindRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the audio service
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio187571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio187571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio187571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio187571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio187571.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        syncPlaybackUi();

    } // end onStart()

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playlist state are written on every pause, and
        // refreshPlaylistView later restores the list position from them.
        saveListState();

        instanceRetained = false;
    } // end onPause()

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // end onRetainCustomNonConfigurationInstance()

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are rechecked on return: a manager status of EXPANDED triggers
        // a new expansion, SAVED a reload accepting a day-old file, and any other status nothing.
        if (playlistExpandable) {
            // Check to see if we need to expand, or can just load from storage
            AdManager.refresh();

            PlaylistStatus status = Radio187571_PlaylistManager.getStatus(this);
            if (status != null) {
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                }
                else if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    } // end onRestart()

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    } // end onRestoreInstanceState()


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen: if access is now granted and a request is
        // pending, the flow continues with the storage-permission step; if access is still
        // missing, the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    startRingtoneRequest(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Undoes what onStart set up: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache task, unbinds and clears both bind flags so the next
     * onStart binds again, unregisters the receivers, and drops the cached title and seek bar
     * views. The blink is stopped with the time left visible, and a queued position poll on the
     * time view is removed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio187571_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop stuff
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind if we have been bound to the audio service
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // Destroy receivers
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

        // Set these that we're caching to null, since the items aren't relevant any longer
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the item and service references before the base
        // class finishes.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }



    /**
     * status true means the item was handled here; anything left false, such as the shuffle
     * entries or the repeat entries without a playlist, also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = false;
        switch (item.getItemId()) {
            // Refresh the shoutcast data
            case R.id.refresh: {
                // Saves the scroll position, then asks the manager to rebuild the playlist;
                // refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
                // arrives.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                status = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,  Toast.LENGTH_LONG).show();
                status = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    status = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    status = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    status = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio187571.this, audioService.getClass());
                    startService(stopIntent);
                }
                status = true;
                break;
            }

            case R.id.share: {
                // Get text from track, or from album and current track
                String text = "";
                // Prefers the service's now-playing text, skipping the no_track string, then
                // appends the current item's uri when it asks to share it; without a track it
                // falls back to the playlist's current item label, and with neither, to the app
                // name. Now-playing text "Song A" and uri "u" give the listening_to text for "Song
                // A" followed by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildTrackLabel(currentItem);
                }

                // If we haven't set track info yet, at least mention the app
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                status = true;
                break; // end Share "app/activity/item" section
            }


            default:
                break;
        }

        if (!status) {
            status = super.onOptionsItemSelected(item);
        }
        return status;
    } // end onOptionsItemSelected(MenuItem)

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Runs when the menu is created: the share item becomes an always-shown icon unless
     * shareActionVisible is false, and the refresh item is kept only when refreshNeeded, its
     * reference stored for updateRefreshAction and hideRefreshAction. A progress request made
     * before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // See if we need to show the share action

            if (shareActionVisible) {
                MenuItem shareItem = menu.findItem(R.id.share);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            } // end if
            else {
                menu.removeItem(R.id.share);
            }



        // Check to see if we can have a refresh
            if (refreshNeeded) {
                refreshItem = menu.findItem(R.id.refresh);
                if (refreshProgress) {
                    updateRefreshAction();
                }
            }
            else {
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }


        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // end onBackPressed()
    /**
     * Left empty and without a super call, so leaving the screen by the home key triggers no extra
     * handling.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Every key written here is read back in onCreate under the same name. The item is stored only
     * while a fetch is running, and the scroll offset only while the info dialog is showing;
     * otherwise the offset is not saved and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshProgress);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Button click handler
     * @param view      The button that was clicked
     */
    @Override
    public void onClick(View view) {
        // Play, pause and stop act only through intents to a bound service and do nothing
        // otherwise; prev and next can instead move this playlist's own selection when the service
        // holds another list.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                Radio187571.this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Radio187571.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Radio187571.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                                Radio187571.this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio187571.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                Radio187571.this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio187571.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a
                    // missing playlist or mode as OFF, and toasts the new mode.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                }

            }
        }

    }
    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices from the adapter are ignored; any other index selects and plays that
        // track.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    private static String getEventKey() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Nothing is added for an invalid index. Each entry's id is the track index, which
        // onContextItemSelected reads back, and its group picks the action; with the default flags
        // only track info and share appear.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_ID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhoneSupport()) {
            menu.add(GROUP_ID_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(GROUP_ID_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(GROUP_ID_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(GROUP_ID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }

    } // end onTrackContextMenu()
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // The item id is the track index set in onCreateItemContextMenu; an id of -1 goes straight
        // to the base class.
        int trackIndex      = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case GROUP_ID_PLAY:
            case GROUP_ID_PLAY_OTHER:
                playTrack(trackIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case GROUP_ID_PAUSE:
                // Only the current track of the playlist the service holds can be paused or
                // stopped from this menu; other rows are ignored.
                if (audioService != null &&  playlist != null) {
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingThis && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Radio187571.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case GROUP_ID_STOP:
                if (audioService != null &&  playlist != null) {
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingThis && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Radio187571.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case GROUP_ID_RESET:
                // Rewinds the service when the row is its current track and zeroes the stored
                // progress for the row's uri in the cache service; the list redraws only if
                // something changed, which for other rows needs the cache service bound.
                if (audioService != null &&  playlist != null) {
                    boolean changed = false;
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingThis && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            cacheService.setProgress(uri, 0);
                        }

                        changed = true;
                    }
                    else {
                        if (cacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            cacheService.setProgress(uri, 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Downloads a non-stream item and hands the cache service a PendingIntent
                    // that, when sent, starts AudioService with the PLAY action, the track index,
                    // playlist id, manager prefix, title and a PendingIntent that reloads the
                    // playlist file. Each PendingIntent gets a new request code from IdGenerator,
                    // because PendingIntents differing only in extras would otherwise resolve to
                    // one shared instance.
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        int autoPlayNotifyId = IdGenerator.nextId();
                        Playlist list = playlist;
                        String title = item.title;
                        Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, Radio187571.this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", list.id);
                        }

                        // Put the action prefix so that the service will know which manager to query
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio187571_PlaylistManager.getActionPrefix());

                        // If the title isn't null, then set it
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                        }

                        // Put the intent to refresh the playlist, in case the service
                        // needs the playlist
                        Intent loadIntent = Radio187571_PlaylistManager.createLoadIntent(this,
                                "Radio187571_playlist.json");
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayNotifyId, intent, 0);
                        if (autoPlayIntent != null) {
                            // Uses the bound cache service directly when available, otherwise
                            // sends the same request as a DOWNLOAD intent with autoplay on.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else {

                            Toast.makeText(Radio187571.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    } // end if downloadable and not a stream
                }
                break;

            case GROUP_ID_PLAY_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Starts a plain download of a non-stream item, with autoplay off when sent as
                    // an intent.
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        }
                        else {
                            Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    } // end if downloadable and not a stream
                } // end if (list != null)
                break;

            case GROUP_ID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; with it unbound the entry does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case GROUP_ID_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(item.uri);
                        }
                        else {
                            Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            // Get track info
            case GROUP_ID_TRACK_INFO:
                // trackInfoItem is set before showDialog because onPrepareDialog of the progress
                // dialog reads it to choose and start the fetch.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        boolean isStream = item.type.isStream();
                        trackInfoItem = item;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }

                break;

            // Handle setting as ringtone
            case GROUP_ID_RINGTONE:
                // First step of the sound-setting flow: without write-settings access the user is
                // sent to grant it and the flow resumes in onActivityResult; with it,
                // startRingtoneRequest handles storage permission next. Notification and alarm
                // below follow the same path with their own codes.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(REQUEST_WRITE_STORAGE_PERMISSION, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_PERMISSION, trackIndex);
                    }
                }
                break;


            // Handle setting notification sound
            case GROUP_ID_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(REQUEST_WRITE_STORAGE_PERMISSION_2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_PERMISSION_2, trackIndex);
                    }
                }
                break;


            // Handle setting alarm sound
            case GROUP_ID_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(REQUEST_WRITE_STORAGE_PERMISSION_3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_PERMISSION_3, trackIndex);
                    }
                }
                break;

            // Handle share
            case GROUP_ID_SHARE:
                if (shareMenuEnabled) {
                    // Shares the chosen row's label, falling back to the app name for an empty
                    // label, or toasts why nothing could be shared.
                    Intent shareIntent = null;
                    int useConditionId = 0;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String text = buildTrackLabel(item);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            useConditionId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, useConditionId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        useConditionId = R.string.error_no_playlist;
                        Toast.makeText(this, useConditionId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;

    } // end onContextItemSelected()

    private void playTrack(int trackIndex) {
        // Moves the playlist's selection, then starts playback only when the adapter has an item
        // at that index and a service reference exists. If the binding was lost it rebinds with
        // the play intent itself; otherwise it syncs the UI at once.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Radio187571.this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Force a requery
            trackTitleView = null;
            // Since we modified the status, we have to make sure we're bound to get progress
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Make sure we get the current state of the service
                syncPlaybackUi();
            }
        }
    }


    /** Updates the track title **/
    private void setTrackTitle(String title) {
        // statusText keeps the text even when no view exists, for onSaveInstanceState and the
        // Stopped handler; the view is looked up lazily and cached until onStop or playTrack
        // clears it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Updates the track time **/
    private void setTimeText(String text) {
        // Looked up lazily; unlike the title view, onStop keeps this reference and only stops
        // blinking and removes queued polls.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }


    // Keeps track of play and pause buttons
    private void updatePlayPauseButtons(boolean playActive) {


        // A playing state counts only when the service holds this playlist, so playback of another
        // list shows the play button. When both views exist, exactly one of play and pause is
        // visible.
        playActive = playActive && isPlayingThisPlaylist();
        // Update the play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playActive) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Returns false for null and true for any string unequal to lastBadHtml. With lastBadHtml
     * null, uri "a" is new; once lastBadHtml holds "a", it is not.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = false;

        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        } // end if

        return isNew;
    } // end isNewBadHtml()


    /**
     * Publishes a playlist shell built from name, modes and class name through setCurrentPlaylist,
     * and sends the manager the resource ids for files, titles, descriptions and types plus the
     * save file name, asking it to save after expanding. Refresh progress shows at once;
     * PlaylistManagerReceiver handles the PLAYLIST_EXPANDED and ERROR broadcasts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio187571.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio187571_PlaylistManager.class);
        // Build the information for the list

        // Set the data
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio187571/radio_playlist_408352_260045_187571";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The shell takes the current shuffle mode and repeat OFF; the receiver later reapplies
        // both modes from the playlist being replaced.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        // Needed by the manager
        expander.className = getClass().getName();

        // Set the playlist
        Radio187571_PlaylistManager.setCurrentPlaylist(expander.build());

        // Extras
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187571_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187571_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187571_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187571_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio187571_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshAction();
    } // end expandPlaylist()

    /** Updates the list view **/
    private void refreshPlaylistView() {
        // Creates the adapter once and afterwards only swaps its playlist, restores the first
        // visible row that saveListState stored under listIndex, and runs any pending auto-play.
        // Auto-play needs both a playlist and a service reference; without the service, the
        // pending track waits for onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter takes this activity as both its item click and context menu listener,
            // with the radio row layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187571);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // retrieve the index of the first visible item in the list
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Check to see if we are playing the same track in the same list
                boolean listsAreEqual = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: only a stopped service, or one paused on
                // another list, is told to play.
                if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFirstPending = false;
            }
            else if (playFirstPending) {
                // Check to see if we are playing the same track in the same list
                boolean listsAreEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    } // end refreshPlaylistView()


    // Gets the shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence: this playlist's mode, then the service's, then SEQUENTIAL; the local starts
        // null, so the lookup always runs.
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

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, 0 when none is, plus the playlist's player state
            // name and current index, in this activity's private preferences; commit writes
            // synchronously before returning.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // this gives the first completely visible index
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // set the value
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }

            }
        }
    } // end saveListState()



    /*-----------------------------------------------------------------*/
    /*               CACHE SERVICE SUPPORT                  				   */
    /*-----------------------------------------------------------------*/
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Its handler ignores every broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /*-----------------------------------------------------------------*/
    /*               AUDIO SERVICE SUPPORT                  				   */
    /*-----------------------------------------------------------------*/
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies the service's local broadcasts to the controls, but only while the service holds
         * this playlist; broadcasts about another list are dropped. STATE_CHANGED switches on the
         * enum named in the STATE extra and then redraws the list, and the other actions update
         * the position, title or error text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // Stopped: the seek bar is looked up here, then reset with the time, play
                        // is shown, the blink stopped with the time visible, and the title cleared
                        // unless it already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (timeBlinker != null) {
                            if (timeCurrentView != null) {
                                timeBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Set up text
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))
                                ) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button
                        // before playback begins, and resets the position display.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (timeBlinker != null) {
                            if (timeCurrentView != null) {
                                timeBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // syncPlaybackUi restarts the one-second position poll.
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);
                        if (timeBlinker != null) {
                            if (timeCurrentView != null) {
                                timeBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // The play button returns and the blinking time marks the pause.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update viewing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int value = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setTimeText(TimeFormatter.format(value));
                }
                else {
                    int value = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(value));
                }
            } // end position changed
            else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. Non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track, matching
                // the Stopped handler.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } // end now playing text changed
            else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
            } // end track changed
            else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            } // end error
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are matched but produce no response in the UI.
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted storage permission resumes the pending sound request with pendingItemIndex; a
        // denial or empty result does nothing more. The pending fields are cleared on every path,
        // including codes passed to the base class.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RINGTONE_TYPE_PHONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_PERMISSION_2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_PERMISSION_3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    private void setRingtoneFromItem(int index, int ringtoneType) {
        // Last step of the flow: checks that external storage is mounted, the playlist and index
        // are valid, the item is not a live stream, and that a phone ringtone has telephony,
        // toasting the reason otherwise. On success SetRingtoneService receives the item, the
        // playlist folder and the type; SetRingtoneReceiver listens for its broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Make sure this item is not streaming
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasPhoneSupport() && ringtoneType == RINGTONE_TYPE_PHONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Radio187571.this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } // end if playlist != null
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneLabel(int type) {
        // Maps the three RINGTONE_TYPE values to display strings; every caller here passes one of
        // them, and any other value throws IllegalArgumentException.
        int resourceId;
        switch (type) {
            case RINGTONE_TYPE_PHONE:
                resourceId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int playlistIndex) {
        // Records the pending request, then explains and, on OK, opens the system write-settings
        // screen for this package with REQUEST_WRITE_SETTINGS_PERMISSION so onActivityResult can
        // resume the flow; Cancel or dismissal drops the pending request.
        pendingRingtoneType = requestCode;
        pendingItemIndex = playlistIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showToast(String message) {
        // One Toast is reused with its text replaced, so quick successive mode changes update a
        // single toast instead of queuing several; empty or null messages show nothing.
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
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Writes the mode into both this playlist and the service's playlist object, which may be
        // the same object, stores its name under PREF_KEY_PLAYLIST_MODE, and toasts the message
        // when one is given.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        // Save playlist mode
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // OFF when there is no playlist; a playlist whose repeatMode is null returns null.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, the service is told through its setRepeatMode method rather than by
        // editing its playlist; the local playlist and the PREF_KEY_REPEAT_MODE preference are
        // updated as well.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save repeat mode
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getSettingsPreferences() {
        // The named file shared by the shuffle and repeat settings, separate from the
        // activity-private preferences that saveListState uses.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    // Hands a new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newList) {
        // Does nothing without a service or a list. If the service has no playlist, the new list
        // is handed over as it is; if the service holds a different list by isSameAs, the method
        // returns and the service keeps its own list.
        if (audioService != null && newList != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Both callers assign newList to the playlist field first, so this compares the
                // service's list with the incoming list itself. When they are one object, the track
                // index is not carried over.
                if (!svcPlaylist.equals(playlist)) {
                    if (!svcPlaylist.isSameAs(newList)) {
                        return;
                    }

                    // Same playlist - save the current track
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    boolean sameTrack = false;
                    if (trackIndex != -1) {
                        AudioItem newItem = svcPlaylist.getItem(trackIndex);
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        sameTrack = AudioItem.areEqual(newItem, currentTrackItem);
                    }

                    if (!sameTrack) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            trackIndex = newList.indexOf(currentTrackItem);
                            // If we can't match the objects, try matching the URLs
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(currentTrackItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // Replace the old track number with the new one
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }

                // The player state is copied whenever the service has a playlist, so the list
                // reflects the service's current state.
                newList.playerState = audioService.getState();
            } // end if (svcPlaylist != null)

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        } // end if (audioService != null)
    }

    /**
     * Takes the manager's results: LOADED and EXPANDED replace this playlist with the manager's
     * current one, keep the user's repeat and shuffle modes from the list being replaced, sync it
     * into the service and redraw; NOT_LOADED falls back to expanding; ERROR_EXPANDING ends
     * refresh progress; SAVED and the other errors are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio187571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand over the playlist if the service has none or the same one
                boolean playOnStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // playOnStart and both modes are read before the field is replaced, so they
                // describe the old playlist; the later handover happens only when the service had
                // no list or one matching the old list.
                Playlist.RepeatMode repeatMode = Radio187571.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio187571.this.getShuffleMode();

                // Set the data
                Playlist theList= Radio187571_PlaylistManager.getCurrentPlaylist();
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Only the loaded path saves back; the EXPAND request itself sets the
                    // save-after-expanding extra.
                    savePlaylist();

                    if (playOnStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // A pause reached before this list arrived is shown by starting the blink
                    // here, as in onServiceConnected.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            } // end playlist loaded
            else if ("net.mivorio.dev260045.app408352.Radio187571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We couldn't load it, so expand it
                expandPlaylist();
            } // end playlist not loaded
            else if ("net.mivorio.dev260045.app408352.Radio187571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playOnStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Radio187571.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio187571.this.getShuffleMode();

                // Set the data
                Playlist theList= Radio187571_PlaylistManager.getCurrentPlaylist();
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playOnStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // Progress is hidden even when the manager had no playlist to give.
                hideRefreshAction();
            } // end if playlist expanded
            else if ("net.mivorio.dev260045.app408352.Radio187571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app408352.Radio187571.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                // A missing STATUS extra is ignored.
                PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    } // end PlaylistManagerReceiver

    private String buildTrackLabel(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts, or just the title when
        // none are set, appends the uri when the item asks to share it, uses the uri alone when
        // there is no title, and wraps the result in the listening_to string. Title "Morning" with
        // artist "K", no album and year absent gives "Morning (K)"; adding album "Live" gives
        // "Morning (K, Live)".
        String label = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                // If there's more than one of these, then add the parens
                String s1   = item.artist;
                String s2   = item.album;
                String s3   = item.year;
                boolean hasS1 = s1 != null && s1.length() > 0;
                boolean hasS2 = s2 != null && s2.length() > 0;
                boolean hasS3 = s3!= null && s3.length() > 0;
                if (hasS1 || hasS2 || hasS3) {
                    String subtitle = "";
                    label = item.title + " (";
                    if (hasS1) {
                        subtitle += s1;
                        if (hasS2) {
                            subtitle += ", " + s2;
                        }
                        if (hasS3) {
                            subtitle += ", " + s3;
                        }
                    }
                    else if (hasS2){
                        subtitle += s2;
                        if (hasS3) {
                            subtitle += ", " + s3;
                        }
                    }
                    else if (hasS3){
                        subtitle += s3;
                    }
                    label += subtitle + ")";
                }
                else {
                    label = item.title;
                }

                // Add the URL if necessary
                if (item.shouldShareUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }

        return getString(R.string.listening_to, label);
    } // end buildTrackLabel()
}
