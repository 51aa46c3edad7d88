/*
 * Runs a radio playlist screen: it shows the stations in a RecyclerView and binds to AudioService
 * to play, pause, stop and skip tracks. It mirrors the service's local broadcasts into the
 * play/pause buttons, the elapsed-time label and the title line. The playlist is either built
 * straight from resource arrays in onCreate or, when those arrays mark it expandable, loaded or
 * expanded by Radio78933_PlaylistManager. The manager hands the result back through its static
 * getPlaylist once a broadcast arrives. The fields playlist, audioService and the pending ringtone
 * type and index link the callbacks: the service is given this screen's list when it holds none or
 * an equivalent one, and a ringtone request survives the permission dialogs through those pending
 * fields. Receivers and the service binding are created in onStart and released in onStop.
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
 * Acts as its own PlaylistAdapter row-click and context-menu listener, so updatePlaylistView
 * passes this activity into the adapter's constructor and row taps arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio78933 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                    PlaylistAdapter.ContextMenuListener {


    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" target with this activity as the context.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enabled = true;
    /**
     * Set from the vibrant palette colour in onToolbarSwatchReady and used there as the background
     * of the music_controls layout; a white swatch leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and the share
     * actions use it for the "listening to <app>" fallback text.
     */
    int titleResId = -1;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the ringtone menu groups 1 to 3, which serve as runtime-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Action of the intent onStart uses to bind AudioService, together with the list player type.
     */
    private static final String ACTION_AUDIO_START = "net.mivorio.dev260045.app408352.audio.action.START";

    /**
     * Action of the deferred play intent that download-and-play wraps in a PendingIntent for the
     * cache to fire later.
     */
    private static final String ACTION_AUDIO_PLAY = "net.mivorio.dev260045.app408352.audio.action.PLAY";

    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters it and nulls it, so repeated starts never register twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Broadcasts from the audio service, delivered through LocalBroadcastManager to
     * AudioServiceReceiver; onStart adds all five to one filter.
     */
    private static final String ACTION_STATE_CHANGED = "net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "net.mivorio.dev260045.app408352.broadcast.ERROR";

    /**
     * Intent extra keys shared with the audio service; the same key strings must be used on both
     * sides for values to be found.
     */
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app408352.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_POSITION = "net.mivorio.dev260045.app408352.extra.SEEK_POSITION";
    private static final String EXTRA_STATE = "net.mivorio.dev260045.app408352.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app408352.extra.PLAYER_TYPE";
    private static final String EXTRA_TITLE = "net.mivorio.dev260045.app408352.extra.TITLE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app408352.extra.PLAYLIST_ID";

    // player type passed to the audio service for playlist playback
    private static final int PLAYER_TYPE_LIST = 3;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays null until
     * the connection arrives, which is why nearly every playback path checks it first.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retaining;
    /**
     * Created in onCreate; it must exist before onStart registers the receivers and before onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Also read by savePlaybackPosition to find the first fully visible row and by
     * updatePlaylistView to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names listed in the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78933_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String getAnalyticsEventName() {
        // Lowercases the fixed type name and appends a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private Toast toast = null;
    /**
     * ARGB colour: alpha 0xdf (223 of 255, about 87% opaque) over white. applyToolbarColor
     * replaces it with a theme or swatch colour.
     */
    private int normalColor = 0xdfffffff;
    /**
     * Starts equal to normalColor; applyToolbarColor recomputes it through the toolbar theme
     * whenever normalColor changes.
     */
    private int tintColor = normalColor;
    private boolean cacheBound;
    /**
     * serviceBound and serviceBindRequested together prevent a second bind: onStart binds only
     * when both are false, playTrack binds only when not bound, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True when the track resource arrays call for expansion. It decides whether onCreate builds
     * the list directly or goes through the playlist manager, and whether onStop and onRestart
     * save or reload it. It is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Menu group of a ringtone request that is waiting on a permission answer; -1 means none is
     * pending. It pairs with pendingItemIndex.
     */
    private int pendingRingtoneType = -1;

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings grant to check, so the answer is
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Records the request before the rationale dialog opens, because the answer comes back
     * asynchronously in onActivityResult, which reads these fields to resume.
     */
    private void requestWriteSettingsPermission(int type, int id) {
        pendingRingtoneType = type;
        pendingItemIndex = id;

        final String message = getString(R.string.write_settings_permission_request);
        // showPermissionRationale wires this one listener to both OK and Cancel, so the which
        // argument tells them apart below.
        showPermissionRationale(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user grants this package write-settings
                        // access; the outcome returns to onActivityResult under
                        // REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    // Any button other than OK drops the pending request, so a later settings
                    // result cannot act on it.
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The write-settings screen reports nothing useful in resultCode, so the grant is
        // re-checked with canWriteSettings instead.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both fields must still be set; -1 in either means the request was dropped
                    // meanwhile. The flow then continues to the storage-permission step.
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        // The superclass sees every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            // One Toast instance is reused, so a new message replaces the text of the one on
            // screen rather than queueing another toast behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int color) {
        // White means "use the theme": if the toolbar_theme attribute resolves, its primary colour
        // becomes the working colour. If it does not resolve, normalColor keeps its earlier value.
        if (color == Color.WHITE) {
            int theme = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, theme));
                normalColor = color;
            }
        } else {
            normalColor = color;
        }
        // The tint is derived from normalColor through the same toolbar theme; with no such theme
        // it equals normalColor.
        tintColor = normalColor;
        int theme = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getTintedColor(ThemeUtils.getTheme(this, theme), normalColor);
        }
        ImageView img;
        // Each control is looked up and null-checked, so a controls layout without one of these
        // ids is skipped. Buttons get an SRC_IN filter that recolours the whole icon, and text
        // views get the colour as text colour.
        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int foreground) {
        // A white vibrant swatch is treated as no usable colour, so the controls background stays
        // as it is. The foreground colour is passed on in every case, and white there triggers the
        // theme fallback in applyToolbarColor.
        LinearLayout layout;
        if (vibrant != Color.WHITE) {
            toolbarColor = vibrant;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foreground);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private View trackInfoView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog's
     * preparation starts the metadata fetch, and its result swaps in the info dialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_VIEW_TRACK_INFO = 2;

    /**
     * Built during construction on the main thread, so posted runnables run on the UI thread.
     * showTrackInfo and the asset-failure path use it to get back there from loader callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Second gate of the ringtone flow, after write settings. It stores the pending request, then
     * either asks for WRITE_EXTERNAL_STORAGE or, if that is already granted, sets the ringtone at
     * once.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;
        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the system reports that one is due; otherwise the
            // permission is requested directly.
            boolean shouldShowExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowExplanation) {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending menu group (1, 2 or 3) is the request code, so
                                // onRequestPermissionsResult can map the answer back to a ringtone
                                // type.
                                ActivityCompat.requestPermissions(Radio78933.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });

            } else {
                // Same request as in the rationale path, with the group passed in as the request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type);
            }
        } else {
            // Permission already held: each menu group maps to its RingtoneManager type; any other
            // group matches no case and sets nothing. The pending fields are cleared either way,
            // since nothing is waiting any more.
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, and a separate cancel listener covers dismissal
        // without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the ringtone menu group. An empty grantResults array, which the
        // platform delivers when a request is interrupted, is treated like a denial.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_GROUP_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // Codes that are not ringtone groups belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every permission answer, granted, denied or passed
        // to the superclass.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;

    }

    // context menu groups; the ringtone groups double as permission request codes
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    /**
     * These group ids tell onContextItemSelected which action a menu entry stands for, while the
     * entry's item id carries the playlist index of the row.
     */
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * These flags gate both steps: adding the entry in onCreateItemContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu shows share as an always-visible action icon; when false, it
     * removes the share item.
     */
    private boolean shareAsAction = true;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog renders them,
     * and they survive recreation through the saved instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState
     * while the dialog is showing and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private boolean blinkOn = false;
    /**
     * While playback is paused, the timer toggles the elapsed-time label between visible and
     * invisible. Every stop call is followed by forcing the label VISIBLE, since the timer may
     * stop on an invisible phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, so the label shows 0:00 instead of
                    // a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // request another update; when playing has stopped, handler
                    // won't queue another update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    // Without a seek bar only the label is updated, and the time view carries the
                    // next one-second repost.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Cached title view. playTrack and onStop reset it to null, which makes refreshPlaybackUi
     * fetch the service's title again, because that method sets the title only when this cache is
     * empty.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and it is compared with
     * the no_track string to decide whether a stop or a now-playing update should blank the title.
     */
    private String statusText;

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's list to the service before starting it, so the service
            // plays this list; the track index is the list's current one, or 0 without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_LIST;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_LIST);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // A manual advance, as opposed to one made automatically when a track ends.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the cycle
                // starts from OFF, so the first tap asks for ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The service may hold a different Playlist object from this screen, so the mode is written to
     * both. It is then stored as the enum name under PREF_PLAYLIST_MODE, which getShuffleMode
     * reads back with valueOf.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the saved mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter, and the local list gets it through the field;
     * the enum name is stored under PREF_REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Every broadcast is ignored unless the service holds a list matching this screen's, so
     * playback started elsewhere does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if (ACTION_STATE_CHANGED.equals(action)) {
                String value = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state extra must be the exact name of a PlaybackState constant, since
                // Enum.valueOf accepts nothing else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Preparing counts as playing for the buttons, so pause shows at once;
                    // blinking stops, and progress resets to zero with a 0:00 label.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts the one-second progress updater for the new
                        // playback.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused playback blinks the elapsed-time label until a later state stops
                        // the timer.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls the seek bar, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop the title is blanked, unless it already shows the no_track
                        // placeholder, which is kept.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the adapter rebinds its rows against the service's new
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0, so a missing position shows the start of the track.
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String value = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty or missing text shows the no_track placeholder. A real text is replaced
                // by "" when the service is stopped and the title is not the placeholder, so a
                // stopped player keeps a blank title.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    value = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(value);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {

            } else if (ACTION_ERROR.equals(action)) {
                // Errors are shown in the title line, replacing the current text; a missing
                // message changes nothing.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }

    /**
     * Track whose info is being fetched. It is set before the progress dialog opens, parcelled in
     * onSaveInstanceState so the fetch can restart after recreation, and cleared when loading
     * finishes or is cancelled.
     */
    AudioItem pendingTrack;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Playlist index of the ringtone request waiting on a permission; -1 means none, and it pairs
     * with pendingRingtoneType.
     */
    private int pendingItemIndex = -1;

    /**
     * Turns a RingtoneManager type into the label used in the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when no TelephonyManager is available or the reported phone type is anything but
        // PHONE_TYPE_NONE; false only for PHONE_TYPE_NONE.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and for the ringtone type a device with telephony. Each failed check
     * shows its own toast. On success the item, the list's folder and the type go to
     * SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(EXTRA_AUDIO_ITEM, item);
                            intent.putExtra(EXTRA_AUDIO_FOLDER,
                                    playlist.folder);
                            intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {

            } else if (ACTION_RINGTONE_ERROR.equals(action)) {

            }
        }
    }

    /**
     * Stores the first fully visible row, the list's player state name and its current index in
     * this activity's private preferences; nothing is written when there is no layout manager.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, which happens when no row is fully visible, is stored as 0.
            if (firstVisiblePos == RecyclerView.NO_POSITION) {
                firstVisiblePos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisiblePos);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYBACK_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Index from the launching intent's AUTO_PLAY extra, with -1 meaning none. It is used once, by
     * whichever of updatePlaylistView or onServiceConnected first sees both a playlist and a
     * service, and is then reset.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose reference yields the service; audioService may
            // still be null after this, and the code below checks for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null) {
                // A service found paused on this list starts the blinking label right away.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this screen's list without
                // autoplay.
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_LIST;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playlist2)) {
                    playlist = playlist2;
                    audioService.playerType = PLAYER_TYPE_LIST;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist2);
                    }
                }
                if (autoPlayTrack >= 0) {
                    // The requested track starts when the service is stopped, or when it is paused
                    // on another list. Example: paused on this same list → nothing restarts;
                    // paused on another list → it switches.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Moves the local cursor first, then gets the row item from the adapter. Nothing is sent when
     * the adapter has no item there or the service is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_LIST;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio78933.this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Clearing the cached title view makes the next refresh read the new track's title
            // from the service.
            trackTitleView = null;

            // If the connection is not up, binding with the same intent lets onServiceConnected
            // refresh the UI later; otherwise it is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Reset to false in onCreate; when true, track 0 is played once, and then the flag is cleared.
     */
    private boolean autoPlayFirst;

    /**
     * Keys in this activity's private preferences, used by savePlaybackPosition and
     * updatePlaylistView.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYBACK_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the shared AUDIO_PREFERENCES file, which holds the shuffle and repeat modes as enum
     * names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String AUDIO_PREFERENCES = "net.mivorio.dev260045.app408352.AudioActivity";
    /**
     * Name of the JSON file the playlist manager loads from and saves to.
     */
    private static final String PLAYLIST_AS_JSON = "Radio78933_playlist.json";
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed. updateRefreshAction
     * sets it and onCreateOptionsMenu replays it, and it is kept across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable lists.
     */
    private boolean needRefresh;
    /**
     * Age limit passed instead of the 24-hour one when onCreate finds the track info dialog
     * showing or being restored.
     */
    private static final long INITIAL_MAX_SAVE_AGE_MILLISECONDS = 0L;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; the normal age limit for the saved list.
     */
    private static final long MAX_SAVE_AGE_MILLISECONDS = 24L * 60L * 60L * 1000L;
    private static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev260045.app408352.Radio78933.PlaylistManager.action.LOAD";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app408352.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Key given to the playlist expanders in both onCreate and expandPlaylist, so both builds
     * carry the same key.
     */
    private static final String PLAYLIST_KEY = "Radio78933/radio_playlist_408352_260045_78933";

    /**
     * Asks the manager service to load the JSON list no older than maxAge. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, Radio78933.this,
                Radio78933_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_AS_JSON);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True while the info dialog is meant to be shown. The dialog's OK and cancel clear it,
     * showTrackInfo sets it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's list; null until built from resources or loaded. It may be replaced by the
     * service's instance in onServiceConnected or by the manager's result in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;

    // Takes over the service's current track position when the service plays the same list.
    private void adoptPlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist audioListItems = audioService.getPlaylist();
            if (audioListItems != null) {
                // When the service's list is this screen's own list object, index matching is
                // skipped and only the player state is copied.
                if (!audioListItems.equals(playlist)) {
                    // A service list that is neither this object nor equivalent to the loaded one
                    // belongs to other playback, so nothing changes.
                    if (!audioListItems.isSameAs(loaded)) {
                        return;
                    }
                    int currentIndex = audioListItems.currentIndex();
                    // The service list's index is trusted only if its item there is the item
                    // actually playing. Otherwise the playing item is found in the loaded list,
                    // first by item and then by URL; for example, a playing URL found at row 4
                    // gives index 4.
                    if (currentIndex == -1
                            || !AudioItem.areSame(audioListItems.itemAt(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 leaves the loaded list's own current index untouched.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                loaded.playerState = audioService.getState();
            }
            // From here on the service plays the loaded instance.
            audioService.setPlaylist(loaded);
            audioService.playerType = PLAYER_TYPE_LIST;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist field is replaced: true when the service has no list or
            // one equivalent to the current one.
            boolean sameList = false;
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSameAs(playlist)) {
                        sameList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is handed over through a static field on the manager, not
                // the broadcast. Repeat is kept from the current list and shuffle re-read, so values
                // saved in the file don't override this screen's settings.
                Playlist loaded = Radio78933_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    updatePlaylistView();

                    // A freshly loaded list is saved back at once.
                    savePlaylist();
                    // When the service was on this list, or had none, it is switched to the new
                    // instance.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_LIST;
                    }
                    refreshPlaybackUi();
                    // Playback already paused on this list starts the blinking label, just as when
                    // the service connects.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved list, so the list is expanded from resources, which later
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same hand-over as for a loaded list, without an explicit save here because
                // expandPlaylist asks the manager to save after expanding; the refresh spinner
                // stops when this broadcast arrives.
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSameAs(playlist)) {
                        sameList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded2 = Radio78933_PlaylistManager.getPlaylist();
                if (loaded2 != null) {
                    playlist = loaded2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    updatePlaylistView();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_LIST;
                    }
                }
                stopRefreshAction();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                // The status extra must be a PlaylistStatus name; only an expansion error stops
                // the spinner.
                String s = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_STATUS);
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78933_activity_title);

        // The controls stub is inflated before the buttons are looked up, so the findViewById
        // calls below can reach views from radio_controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in its own layout instead of taking
            // a new one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (titleResId == -1) {
            titleResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // A parcelled pendingTrack also counts as restoring track info, which affects the age
            // limit of the list load below.
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The last status text is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning =
                    savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh =
                    savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no AUTO_PLAY extra.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;
        // If the manager still loads or expands for an earlier instance, no new load is started;
        // on a fresh launch only the refresh flag is set up again and the spinner resumed if it is
        // expanding.
        if (!Radio78933_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78933_track_types,
                    R.array.Radio78933_track_files);

            // Non-expandable: the list is built synchronously from the four resource arrays, with
            // automatic expansion, repeat off, the current shuffle mode and the class name as id.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio78933_track_files,
                        R.array.Radio78933_track_titles, R.array.Radio78933_track_descriptions,
                        R.array.Radio78933_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                updatePlaylistView();
            } else {
                // Expandable: the refresh item is enabled, and the saved JSON is loaded with the
                // 24-hour limit, or with the initial limit when track info is showing or being
                // restored.
                needRefresh = true;
                startPlaylistLoad(
                        !showingTrackInfo && !restoringTrackInfo ? MAX_SAVE_AGE_MILLISECONDS : INITIAL_MAX_SAVE_AGE_MILLISECONDS);
            }
        } else {
            // On recreation these values came from the bundle; on a fresh launch they are
            // recomputed so the menu knows whether to offer refresh.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78933_track_types,
                        R.array.Radio78933_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio78933_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // White asks applyToolbarColor for the theme's primary colour until a palette swatch
        // arrives.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops blinking and cancels any running metadata fetch so its result does not reach a
        // destroyed screen.
        blinkTimer.stop();
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. Each call
     * restores the scroll position saved in PREF_LIST_INDEX, then handles any pending autoplay.
     */
    private void updatePlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(Radio78933.this, this, Radio78933.this, playlist,
                            R.layout.audio_list_row_radio78933));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            boolean sameList;
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());

                // Operator precedence makes this `isStopped() || (isPaused() && !sameList)`. A
                // stopped service always switches to the requested track. A paused one switches
                // only when it holds a different list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay index is used once, whether or not a track was started.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                // The same start rule applies for the first track: stopped, or paused on another
                // list.
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_VIEW_TRACK_INFO: {
                // The info view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int w) {
                                        // OK and cancel both clear the flag, so a later recreation
                                        // does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface d) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate because the metadata fetch has no progress to report.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog, so the next request
                        // builds it anew.
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing: the info dialog is filled from the track fields, and the
        // progress dialog starts a fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_VIEW_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title text.
                        tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading;
                    View divider;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider and text when non-empty, and
                    // hides all three otherwise.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling waits for a post, since the scroll view must be laid
                                // out before scrollTo can reach the saved offset.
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
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // The fetch starts here, not in onCreateDialog, so it runs on every showing,
                // including the one after recreation.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.source.isLive()) {
                        // Live streams are queried by URL unless that URL equals lastBadHtml, in
                        // which case empty info is shown without a fetch.
                        if (isDifferentFromLastHtml(track.url)) {
                            pendingTrack = track;
                            StreamInfoTask2.ResultCallback streamInfoListener = new Radio78933StreamInfoCallback(this, track);

                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamInfoListener);
                            metadataLoader = streamInfoTask;
                            streamInfoTask.execute(new String[]{track.url});
                        } else {
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoListener audioInfoListener = new Radio78933TagInfoListener(this, track);

                        // Assets open through the asset manager, with the list's folder as prefix;
                        // for example, folder "radio" and url "a.mp3" give "radio/a.mp3".
                        if (track.isAsset()) {
                            AssetInfoTask audioInfoTask = new AssetInfoTask(audioInfoListener);
                            metadataLoader = audioInfoTask;
                            try {
                                String trueName = track.url;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    trueName = folder + "/" + trueName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(trueName);
                                audioInfoTask.execute(new AssetFileDescriptor[]{fd});

                            } catch (IOException e) {
                                e.printStackTrace();

                                // If the asset cannot be opened, the fetch state is cleared and a
                                // blank info result is posted to the UI thread.
                                metadataLoader = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio78933BlankTrackInfoRunnable(this, track));
                                }
                            }
                        } else {
                            // Other non-live tracks are read with StreamInfoTask from their URL.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(audioInfoListener);
                            metadataLoader = streamInfoTask;
                            streamInfoTask.execute(new String[]{track.url});
                        }
                    }
                } else {

                    // With no pending track there is nothing to fetch, so an error runnable is
                    // posted instead.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio78933TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }
        }
    }

    private boolean isDifferentFromLastHtml(String url) {
        // A null URL yields false, so it is handled like a known bad URL and gets empty info
        // without a fetch.
        if (url != null) {
            return !url.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * The fetch that is running, if any. It is cancelled on destroy or when the progress dialog is
     * cancelled, and cleared by showTrackInfo.
     */
    TrackInfoTask metadataLoader;
    /**
     * Volatile, so a value written on another thread is seen by isDifferentFromLastHtml on the UI
     * thread; it is kept across recreation.
     */
    volatile String lastBadHtml;
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Clears the fetch state at once, then on the UI thread replaces the progress dialog with the
     * filled info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataLoader = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Only real stream info, not the empty sentinel (compared by identity), adds a
                    // description and the listener block.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // The description is appended after a blank line; for example, "Jazz" with
                        // description "Smooth" becomes "Jazz", an empty line, then "Smooth".
                        trackTitle = info.getDescription().length() > 0 ? item.title + lineSep + lineSep + info.getDescription() : item.title;
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSep + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_VIEW_TRACK_INFO);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    private AudioCacheService audioCacheService;

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String AUTO_PLAY = "AutoPlayTrack";
    static final String KEY_FROM_NOTIFICATION = "fromNotification";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved so onPrepareDialog can restart it after recreation.
        if (pendingTrack != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is up; otherwise no offset is
        // written, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type preference each time the screen becomes visible.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already asked to bind, and sets the request flag
        // first, so a second start before the connection arrives binds nothing more.
        if (!(serviceBound || serviceBindRequested)) {
            // Bind to LocalService
            serviceBindRequested = true;
            Intent intent =
                    new Intent(ACTION_AUDIO_START, null, Radio78933.this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_LIST);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered here and unregistered in onStop, so broadcasts reach
        // this screen only while it is started.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Brings the controls up to date when the service is already connected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved before leaving, unless a save or expand is running, so the
        // next load can read it from the JSON file.
        if (playlistExpandable && !Radio78933_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache sync is cancelled so it does not outlive the visible screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds and clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped, so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, ahead of a possible stop or kill.
        savePlaybackPosition();
        retaining = false;
    }

    private static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app408352.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "net.mivorio.dev260045.app408352.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT";

    /**
     * Intents used when the cache service is not bound; the track URL travels in EXTRA_FROM_URI.
     */
    private static final String ACTION_DOWNLOAD_TO_CACHE = "net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE_FROM_CACHE = "net.mivorio.dev260045.app408352.AudioCache.action.DELETE";

    /**
     * On connect the cache service is pointed at "audio_cache.dat" and then loads this playlist's
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile(PLAYLIST_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private static final String PLAYLIST_CACHE_FILE = "Radio78933_cache.dat";

    /**
     * Manager broadcasts handled by PlaylistManagerReceiver; the loaded list itself comes through
     * Radio78933_PlaylistManager.getPlaylist, not in the intent.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "net.mivorio.dev260045.app408352.Radio78933.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_SAVED =
            "net.mivorio.dev260045.app408352.Radio78933.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev260045.app408352.Radio78933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED =
            "net.mivorio.dev260045.app408352.Radio78933.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Requests sent to the manager service, with the expansion inputs passed as resource array
     * ids.
     */
    private static final String ACTION_EXPAND_PLAYLIST =
            "net.mivorio.dev260045.app408352.Radio78933.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "net.mivorio.dev260045.app408352.Radio78933.PlaylistManager.action.SAVE";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_MANAGER_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String ACTION_PLAYLIST_ERROR =
            "net.mivorio.dev260045.app408352.Radio78933.PlaylistManager.broadcast.ERROR";
    private CacheLoader cacheListener;

    private CacheSyncTask cacheTask;

    /**
     * Reconciles cache records with files on disk and with playback state in the background. owner
     * must be set before execute, and the result says whether anything changed so onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio78933 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = owner.playlist;
            boolean sync = false;
            if (list != null && owner.audioCacheService != null) {
                // Names as used: wifi comes from CacheSettings.isCacheEnabled and isOnline from
                // CacheSettings.isAutoDownloadEnabled.
                boolean wifi = CacheSettings.isCacheEnabled();
                boolean isOnline = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so no row matches as current.
                    AudioItem currentItem = isCurrentList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    sync = false;
                    for (int i = 0; i < size; i++) {
                        // Checked on every row, so cancelling ends the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.itemAt(i);
                        if (audioItem != null) {
                            String trueName = audioItem.url;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (owner.audioCacheService.isDownloaded(trueName)) {
                                CacheItem item = owner.audioCacheService.getItem(trueName);
                                // A flagged item keeps its flag only when wifi is true and the
                                // file exists. A downloaded, unflagged item is flagged in that
                                // case; otherwise its status is reset to NONE.
                                if (item.cached) {
                                    boolean keepPinned = wifi && owner.isCachedFileAvailable(item.fileName);
                                    if (!keepPinned) {
                                        owner.audioCacheService.setItemFlag(trueName, false);
                                        sync = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean useCached = wifi && owner.isCachedFileAvailable(item.fileName);
                                    if (useCached) {
                                        owner.audioCacheService.setItemFlag(trueName, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(trueName, CacheItem.CacheState.NONE);
                                    }
                                    sync = true;
                                }
                                // Uses the state read before the updates above. Queued items
                                // download when isOnline is true and the item is cacheable and not
                                // live, and a playing or streaming status on any row that is not
                                // current becomes STOPPED.
                                CacheItem.CacheState currentState = item.state;
                                if (isOnline && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        owner.audioCacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING) && (!isCurrentList
                                        || !isCurrent)) {
                                    owner.audioCacheService.setItemStatus(trueName, CacheItem.CacheState.STOPPED);
                                    sync = true;
                                }
                            }
                            // The current row takes its status from the service: streaming,
                            // playing or paused.
                            if (isCurrentList) {
                                if (isCurrent) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService.setItemStatus(trueName, CacheItem.CacheState.STREAMING);
                                            sync = true;
                                        } else {
                                            owner.audioCacheService.setItemStatus(trueName, CacheItem.CacheState.PLAYING);
                                            sync = true;
                                        }
                                    } else if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setItemStatus(trueName, CacheItem.CacheState.PAUSED);
                                        sync = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file reconciliation runs.
                    int size = owner.playlist.size();
                    sync = false;
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.itemAt(i);
                        if (audioItem != null) {
                            String trueName = audioItem.url;
                            if (owner.audioCacheService.isDownloaded(trueName)) {
                                CacheItem item = owner.audioCacheService.getItem(trueName);
                                if (item.cached) {
                                    boolean keepPinned = wifi && owner.isCachedFileAvailable(item.fileName);
                                    if (!keepPinned) {
                                        owner.audioCacheService.setItemFlag(trueName, false);
                                        sync = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean useCached = wifi && owner.isCachedFileAvailable(item.fileName);
                                    if (useCached) {
                                        owner.audioCacheService.setItemFlag(trueName, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(trueName, CacheItem.CacheState.NONE);
                                    }
                                    sync = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return Boolean.valueOf(sync);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean sync = ((Boolean) result).booleanValue();
            // The redraw happens only for a finished, uncancelled run that changed something while
            // the list view exists.
            if (!isCancelled() && sync && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    boolean isCachedFileAvailable(String filename) {
        // False for an unbound cache or a null or empty name; otherwise the file's existence on
        // disk decides.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Defaults to streaming until onStart reads the preference.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Changes the controls only when the service holds this screen's list. The title comes from
     * the service only if the title view is not cached, and the one-second updater is removed
     * before it is reposted so that only one loop runs.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTime("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True whenever the service holds a list matching this one (isSameAs), whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this screen's list; play shows otherwise, so exactly one
        // of the two is visible.
        boolean d = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (d) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (d) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String timeString) {
        // Looked up lazily, because onStop and playback callbacks may run before or after the view
        // is found.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it can be saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Sources in order: the screen's list, then the service, then the saved preference, then
        // SEQUENTIAL. For example, with no list, no service and "SHUFFLE" saved, the result is
        // SHUFFLE.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                SharedPreferences prefs = getAppPreferences();
                String saved = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
                shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(),
                Radio78933_PlaylistManager.class);
        // Builds a skeleton list with the same key and settings as onCreate and places it in the
        // manager's static slot before starting the service, the same hand-over path savePlaylist
        // uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio78933_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra(EXTRA_PLAYLIST_FILES_RES_ID,
                R.array.Radio78933_track_files);
        intent.putExtra(EXTRA_PLAYLIST_TITLES_RES_ID,
                R.array.Radio78933_track_titles);
        intent.putExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID,
                R.array.Radio78933_track_descriptions);
        intent.putExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID,
                R.array.Radio78933_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_AS_JSON);
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // Starts the refresh spinner, or queues it until the menu item exists.
        updateRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, Radio78933.this,
                Radio78933_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_AS_JSON);
        // The list is handed over through the manager's static slot, not the intent.
        Radio78933_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        // The row's playlist index is the item id of every entry, and the group id names the
        // action.
        if (playlist != null) {
            if (playlist.isValidIndex(id)) {
                AudioItem item = playlist.itemAt(id);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
                } else {
                    // Without an item at that index the header falls back to a generic title and
                    // no track info entry is offered.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // The ringtone entry also requires a device that reports telephony.
                    if (isPhoneDevice()) {
                        menu.add(MENU_GROUP_RINGTONE, id, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, id, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_GROUP_ALARM_SOUND, id, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, id, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 does not refer to a row, so the superclass handles it.
        if (id != -1) {
            int itemGroup = item.getGroupId();
            if (itemGroup == MENU_GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(id);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Only pendingTrack is set here; the fetch itself starts when
                        // onPrepareDialog runs for the progress dialog.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            Intent intent = null;
            boolean logEvent = false;
            switch (itemGroup) {
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Ringtone flow: the write-settings grant comes first, then the storage
                        // permission inside setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_GROUP_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, id);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_GROUP_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_GROUP_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, id);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(id);
                            if (audioItem != null) {
                                // The shared text describes the tapped row, not the track that is
                                // playing; if it comes out empty, it names the app instead.
                                String s = buildNowPlayingText(audioItem);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, titleResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Two PendingIntents with separate request codes from IdGenerator.
                // PendingIntents differing only in extras would otherwise match and reuse each
                // other. The play intent is fired by the cache once the download is complete.
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            intent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                            intent.putExtra(EXTRA_TRACK_INDEX, id);
                            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_LIST);
                            if (p != null) {
                                intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            }
                            intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                    Radio78933_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra(EXTRA_TITLE, title);
                            }
                            Intent loadIntent = Radio78933_PlaylistManager
                                    .buildLoadIntent(this, PLAYLIST_AS_JSON);
                            // The list-load request rides along as its own PendingIntent, so the
                            // service can reload this list when the deferred play fires.
                            intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            // A bound cache service gets the download and the play intent
                            // directly; otherwise they go in a service intent with autoplay set.
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, pi);
                                } else {
                                    intent = new Intent(ACTION_DOWNLOAD_TO_CACHE, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
                                    startService(intent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // A plain download, started directly or through a service intent
                            // without autoplay.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url);
                            } else {
                                intent = new Intent(ACTION_DOWNLOAD_TO_CACHE, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.itemAt(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY:
                // Resume takes the same path as play and restarts the row through playTrack.
                case MENU_GROUP_RESUME: {
                    playTrack(id);
                    logEvent = true;
                    break;
                }
                case MENU_GROUP_PAUSE: {
                    // Acts only when the service holds this list and the row is playable, so this
                    // menu cannot pause playback belonging to another screen.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayable(id)) {
                        audioService.playerType = PLAYER_TYPE_LIST;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, Radio78933.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayable(id)) {
                        audioService.playerType = PLAYER_TYPE_LIST;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, Radio78933.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_GROUP_RESET_PROGRESS: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // With the service on this list, the player position is reset too; in
                        // either case the cache progress for the row's key goes to 0, and the rows
                        // are redrawn only if something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isPlayable(id)) {
                            audioService.playerType = PLAYER_TYPE_LIST;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.keyAt(id), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.keyAt(id), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes directly through a bound cache service, or otherwise
                                // through a service intent carrying the URL.
                                audioCacheService.deleteDownload(audioItem.url);
                            } else {
                                intent = new Intent(ACTION_DELETE_FROM_CACHE, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Groups not listed here belong to the superclass.
                    return super.onContextItemSelected(item);
                }
            }

            if (logEvent) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            // Every handled group reports the selection as consumed, even when its enabling flag
            // or a null check made it do nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year) url" and leaves out the missing parts; for example,
        // "Song", "Band", no album, "1999" and url U give "Song (Band, 1999) U". Without a title
        // the url alone is used, and the result is always wrapped in the listening_to string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced to show as an icon; otherwise it is removed from the menu.
        if (shareAsAction) {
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
        // Refresh stays only when needed; a spinner request made before the menu existed is
        // replayed now that refreshItem is set.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private int rotation = -1;

    @Override
    protected void onRestart() {
        super.onRestart();
        // Applies only to expandable lists: an EXPANDED status re-expands, and a SAVED one reloads
        // with the 24-hour limit.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio78933_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MAX_SAVE_AGE_MILLISECONDS);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateRefreshAction() {
        // Expanding the refresh item's action view marks the refresh as running. Without the item,
        // the request is kept in refreshSpinning for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAction() {
        // Collapses the action view when it exists and always clears the pending request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Broadcasts and extras shared with SetRingtoneService; setRingtone fills the extras and
     * onStart registers the two actions.
     */
    private static final String ACTION_RINGTONE_SET =
            "net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET";

    private static final String ACTION_RINGTONE_ERROR =
            "net.mivorio.dev260045.app408352.SetRingtoneService.ERROR";

    private static final String EXTRA_AUDIO_ITEM =
            "net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM";

    private static final String EXTRA_AUDIO_FOLDER =
            "net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER";

    private static final String EXTRA_RINGTONE_TYPE =
            "net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // goAhead false passes the item on to the superclass; true reports it as handled here.
        boolean goAhead = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String status = "";
                // Share prefers the service's current track, leaving out the no_track placeholder
                // title and adding its URL. Next it tries this list's current item, and last the
                // app name.
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getTitle();
                    if (titleText != null && titleText.length() > 0) {
                        if (!titleText.equals(getString(R.string.no_track))) {
                            status = getString(R.string.listening_to, titleText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    status = buildNowPlayingText(playlist.currentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppInfo.getAppName(this, titleResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio78933.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle changes are applied without a toast, and the item is still offered to
                // the superclass.
                goAhead = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                goAhead = false;
                break;
            }
            case R.id.repeat_mode_single: {
                // Repeat changes apply only with a playlist; without one the item falls through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    goAhead = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    goAhead = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    goAhead = false;
                }
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, so the redrawn list returns to the same row
                // after expansion.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }
            default:
                goAhead = false;
        }
        if (!goAhead) {
            // Items not handled here, or deliberately passed on, get their return value from the
            // superclass.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
}
