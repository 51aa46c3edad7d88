/*
 * Shows a playlist of radio and audio tracks in a RecyclerView and controls a bound AudioService
 * by sending it intents with play, pause, stop, previous and next actions. When the playlist is
 * expandable, onCreate asks the Radio78968_PlaylistManager service to load a saved JSON file, and
 * PlaylistManagerReceiver installs the result; otherwise the list is built directly from resource
 * arrays. onStart binds the playback service and registers three local broadcast receivers, and
 * onStop unregisters them, unbinds and saves the list. Setting a track as a ringtone, notification
 * or alarm sound needs two permissions in turn, the system write-settings screen first and then
 * storage, with the pending request held in permissionRequestCode and permissionTrackIndex. Track
 * info uses two managed dialogs: the metadata progress dialog starts a background fetch, and
 * showTrackInfo fills the trackInfo fields and opens the info dialog.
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
 * The adapter calls back with plain list positions for taps and long-press menus, and the music
 * control buttons route their clicks through onClick.
 */
public class Radio78968 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context menu group ids pick the action in onContextItemSelected, while the menu item id
     * carries the track position. One group id per action is therefore enough for any number of
     * rows.
     */
    private static final int SET_RINGTONE_GROUP_ID = 1;
    private static final int SET_NOTIFICATION_GROUP_ID = 2;
    private static final int SET_ALARM_GROUP_ID = 3;
    private static final int SHARE_ITEM_GROUP_ID = 4;
    private static final int OPEN_INFO_GROUP_ID = 6;
    private static final int CACHE_DOWNLOAD_NETWORK_AND_PLAY_ITEM_GROUP_ID = 11;
    private static final int CACHE_DOWNLOAD_NETWORK_ITEM_GROUP_ID = 12;
    private static final int CANCEL_CACHE_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_TRACK_GROUP_ID = 14;
    private static final int PLAY_CACHED_TRACK_GROUP_ID = 15;
    private static final int PLAY_PAUSE_CURRENT_TRACK_GROUP_ID = 16;
    private static final int STOP_CURRENT_TRACK_GROUP_ID = 17;
    private static final int SET_CURRENT_TRACK_POSITION_TO_ZERO_GROUP_ID = 18;
    private static final int DELETE_CACHE_ITEM_GROUP_ID = 19;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The metadata
     * dialog is shown first, and its fetch result then opens the track info dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_METADATA_DIALOG = 3;

    /**
     * Each of these codes names both the runtime permission request and the sound slot to fill.
     * requestStoragePermission and onRequestPermissionsResult map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST_CODE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_REQUEST_CODE = 2;
    private static final int WRITE_EXTERNAL_STORAGE_FOR_ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int START_PERMISSIONS_ACTIVITY_REQUEST_CODE = 50;

    /**
     * Maximum age passed to the playlist manager with a load request. 86,400,000 ms is 24 × 60 ×
     * 60 × 1000, which is one day.
     */
    private static final long PLAYLIST_REQUIRES_REFRESH_MILLISECS = 86400000L;
    private static final String PLAYLIST_FILENAME = "Radio78968_playlist.json";

    private static boolean debug = true;

    /**
     * The info dialog's view and its text fields. showTrackInfo fills the fields, onPrepareDialog
     * copies them into the view, and onSaveInstanceState/onCreate carry them across recreation, so
     * the dialog can be rebuilt after a rotation without fetching again.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle2;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose metadata is being fetched, or null. It is saved as a parcelable, and a
     * non-null value on restart makes onCreate load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * A live stream whose uri equals this value gets no network fetch in onPrepareDialog; the
     * empty info is shown instead. The value is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * Set when a non-configuration instance is being retained, and reset in every onPause.
     */
    private boolean retainingConfig;
    /**
     * The list the adapter shows. onServiceConnected can replace it with the service's own list
     * when they match, and PlaylistManagerReceiver replaces it whenever the manager loads or
     * expands one.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    /**
     * True when stopRefreshAnimation ran before the refresh menu item existed, so
     * onCreateOptionsMenu calls it again once the item is found; startRefreshAnimation clears it.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item; it is only set for expandable playlists, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean refreshPending;
    private boolean playlistExpandable;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever
     * of refreshPlaylistAdapter and onServiceConnected first has both a playlist and a service
     * consumes it once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;

    /**
     * cacheTask is cancelled in onStop. audioCacheService is filled by cacheConnection; while it
     * is null, the download and delete actions fall back to starting AudioCacheService with an
     * intent.
     */
    private CacheSyncTask cacheTask;
    private CacheLoader cacheLoader;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * True while the track info dialog is meant to be visible; the OK button and cancel clear it,
     * and onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * Holds -1 until onCreate fills it from AppInfo.getAppNameResId; the share fallback passes it
     * to AppInfo.getText.
     */
    int themeColor = -1;

    private LocalBroadcastManager broadcastManager;
    /**
     * Pending ringtone request, as a request code and a track position, with -1 in both meaning
     * none. Every path that finishes or abandons the request resets both together.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated mode toggles replace the text of the
     * showing toast instead of queueing a new one for each tap.
     */
    private Toast toast = null;
    private int toolbarColor;
    private String statusText;
    /**
     * Starting tint for the control buttons and text; applyToolbarColor overwrites both values.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarIconColor = -536870913;
    /**
     * These guard bindService. serviceBinding is set just before a bind so onStart does not bind
     * twice; serviceBound is set once the connection arrives. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags decide which context menu entries are offered and whether onContextItemSelected
     * acts on them. As initialised, only sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * blinkVisible is the visibility the next blink tick will apply. The BlinkTimer runs while
     * playback is paused and is stopped on play, prepare, stop and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean blinkVisible = false;
    private BlinkTimer blinkController;

    /**
     * Views are looked up lazily. onStop nulls progressBar and trackTitleView so they are found
     * again, and playTrack nulls trackTitleView so updatePlaybackUi rewrites the title.
     */
    private SeekBar progressBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Created when the activity is constructed, so posted runnables run on the UI thread;
     * showTrackInfo depends on this to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater;
    /**
     * Display rotation recorded once in onCreate, or -1 when no display is returned.
     */
    private int rotation = -1;

    // --------------------------------------------------------------------------------------------
    // Public methods

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Negative positions, such as the RecyclerView's -1 "no position", are dropped before
     * playTrack can set them as the current index.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0)
            return;

        playTrack(position);

        getBroadcastAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. It does nothing for an invalid position. The header
     * is the item title, and the track info entry appears only when the item exists. Each sound
     * entry is added only when its allowed flag is set, and ringtone also requires telephony
     * hardware. Every entry stores the position as its item id.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add( OPEN_INFO_GROUP_ID, position, 0,
                        R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(SET_RINGTONE_GROUP_ID, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(SET_NOTIFICATION_GROUP_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(SET_ALARM_GROUP_ID, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78968_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs on return from the system write-settings screen. If writing is now allowed and a
     * request is pending, it continues to the storage permission step with the saved code and
     * track; if not, the pending request is abandoned. Other request codes go straight to super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {

        switch (requestCode) {
            case START_PERMISSIONS_ACTIVITY_REQUEST_CODE:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                        requestStoragePermission(
                                permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play gives the service this playlist and starts it at the current
     * index, or 0 without a playlist. Pause and stop need only a bound service.
     */
    @Override
    public void onClick(final View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getBroadcastAction();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Previous and next go to the service only while it is playing this playlist.
            // Otherwise they just move the local cursor and redraw the rows so the highlight
            // follows, or show a toast when there is no playlist.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final Toast toast =
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final Toast toast =
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            // Any mode other than SEQUENTIAL counts as shuffle on, so a tap from it turns shuffle
            // off; the toast text says the new state.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a missing playlist or a null mode
            // treated as OFF. For example, a tap while at ONE_TRACK switches to ALL_TRACKS and
            // shows the "repeating all songs" toast.
            case R.id.indicator_repeat:
                final Playlist.RepeatMode currentRepeatMode =
                        ((playlist != null) && (playlist.repeatMode != null)) ?
                                playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The item id is the track position written by onCreateItemContextMenu, so -1 marks a menu
     * item that did not come from a row. The group id selects the action, unknown groups go to
     * super, and handled actions return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        String type = null;
        switch (item.getGroupId()) {
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch from trackInfoItem.
            case OPEN_INFO_GROUP_ID:
                if (playlist != null) {
                    final AudioItem itemA = playlist.getItem(trackIndex);
                    if (itemA != null) {
                        itemA.type.isLiveStream();
                        trackInfoItem = itemA;
                        showDialog(GET_METADATA_DIALOG);
                    }
                }
                break;
            // Setting a sound needs two permissions. If the system already lets this app write
            // settings (always true below Android M), it goes straight to the storage permission;
            // otherwise it first sends the user to the write-settings screen.
            case SET_RINGTONE_GROUP_ID:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST_CODE,
                                trackIndex);
                        return true;
                    } else {
                        requestWriteSettingsPermission(
                                WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST_CODE,
                                trackIndex);
                        return true;
                    }
                }
                break;
            case SET_NOTIFICATION_GROUP_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_REQUEST_CODE,
                                trackIndex);
                        return true;
                    } else {
                        requestWriteSettingsPermission(
                                WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_REQUEST_CODE,
                                trackIndex);
                        return true;
                    }
                }
                break;
            case SET_ALARM_GROUP_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                WRITE_EXTERNAL_STORAGE_FOR_ALARM_REQUEST_CODE,
                                trackIndex);
                        return true;
                    } else {
                        requestWriteSettingsPermission(
                                WRITE_EXTERNAL_STORAGE_FOR_ALARM_REQUEST_CODE,
                                trackIndex);
                        return true;
                    }
                }
                break;
            // Shares text built from the item's title, artist, album, year and uri. An empty
            // result falls back to the "listening to" string with the app text. Without an item or
            // a playlist, a toast is shown and the menu falls through to return true without
            // starting anything.
            case SHARE_ITEM_GROUP_ID:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem itemA = playlist.getItem(trackIndex);
                        if (itemA != null) {
                            String text = buildNowPlayingText(itemA);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getText(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            final Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        final Toast toast =
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download then play. It builds a PendingIntent that will start AudioService with PLAY
            // for this track, the playlist id, the manager's action prefix, the title when
            // non-empty, and a nested PendingIntent that reloads the playlist file. The cache
            // service fires it when the download finishes.
            case CACHE_DOWNLOAD_NETWORK_AND_PLAY_ITEM_GROUP_ID:
                if (playlist != null) {
                    AudioItem itemA = playlist.getItem(trackIndex);
                    if ((itemA != null) && itemA.isDownloadable() && !itemA.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code. With flags 0,
                        // the system would otherwise hand back an existing PendingIntent for the
                        // same action and component and ignore the new extras.
                        final int autoPlayIntentId = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = itemA.title;
                        final Intent autoPlayServiceIntent =
                                new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY",
                                        null, this, AudioService.class);
                        autoPlayServiceIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
                                trackIndex);
                        autoPlayServiceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlayServiceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        autoPlayServiceIntent.putExtra(
                                "net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio78968_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            autoPlayServiceIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                        }
                        final Intent loadPlaylistIntent =
                                Radio78968_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        autoPlayServiceIntent.putExtra(
                                "net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        final PendingIntent autoPlayPendingIntent =
                                PendingIntent.getService(this, autoPlayIntentId,
                                        autoPlayServiceIntent, 0);
                        // A bound cache service is called directly. Otherwise AudioCacheService is
                        // started with a DOWNLOAD intent that carries the uri, the autoplay flag
                        // and the same PendingIntent.
                        if (autoPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(itemA.uri, false, true, autoPlayPendingIntent);
                            } else {
                                final Intent cacheIntent =
                                        new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", itemA.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            final Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                            break;
                        }
                        type = getBroadcastAction();
                    }
                }
                break;
            // Download only. It works like the autoplay case but with AUTOPLAY false and no
            // PendingIntent, and it also skips items that are not downloadable and live streams.
            case CACHE_DOWNLOAD_NETWORK_ITEM_GROUP_ID:
                if (playlist != null) {
                    AudioItem itemA = playlist.getItem(trackIndex);
                    if ((itemA != null) && itemA.isDownloadable() && !itemA.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(itemA.uri);
                        } else {
                            final Intent cacheIntent =
                                    new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", itemA.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case CANCEL_CACHE_DOWNLOAD_GROUP_ID:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem itemA = playlist.getItem(trackIndex);
                    if (itemA != null) {
                        audioCacheService.cancelDownload(itemA.uri);
                    }
                }
                break;
            case PLAY_TRACK_GROUP_ID:
            case PLAY_CACHED_TRACK_GROUP_ID:
                playTrack(trackIndex);
                type = getBroadcastAction();
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so a long press on another row cannot stop unrelated playback.
            case PLAY_PAUSE_CURRENT_TRACK_GROUP_ID:
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_CURRENT_TRACK_GROUP_ID:
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewinds a track to zero. For the service's current track it resets the player
            // position and the cached progress; for any other track only the cached progress is
            // reset, which needs the cache service. The rows are redrawn only when something was
            // reset.
            case SET_CURRENT_TRACK_POSITION_TO_ZERO_GROUP_ID:
                if ((audioService != null) && (playlist != null)) {
                    boolean match = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    boolean notify = false;
                    if (match) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        notify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        notify = true;
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or, when not bound, through a
            // DELETE intent to AudioCacheService.
            case DELETE_CACHE_ITEM_GROUP_ID:
                if (playlist != null) {
                    AudioItem itemA = playlist.getItem(trackIndex);
                    if (itemA != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(itemA.uri);
                        } else {
                            final Intent cacheIntent =
                                    new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", itemA.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (type != null) {
            getActivityTitleForAnalytics();
        }

        return true;
    }

    // --------------------------------------------------------------------------------------------
    // Activity life cycle

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78968_activity_title);

        // Swaps the stub for the radio control layout. NO_ID keeps the stub's own id off the
        // inflated root, so the controls keep the ids in their layout.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // Refreshes the clock and seek bar once a second from the service position. It reposts
        // itself only while the service reports playing, so the loop ends by itself after pause or
        // stop. A position of -1 shows "0:00". It posts on the seek bar when there is one, and on
        // the time view otherwise.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (progressBar != null) {
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            progressBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            progressBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            progressBar.postDelayed(this, 1000);
                        }
                    } else {
                        // Handle just time view
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(this, 1000);
                        }
                    }
                }
			}
		};

        // Each tick applies blinkVisible and then flips it, so the time view alternates between
        // visible and invisible while the timer runs.
        blinkController = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Keys here must match onSaveInstanceState exactly. A restored status text is written back
        // to the title view at once, so the title survives rotation before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle2 = savedInstanceState.getString("TrackInfoTitle");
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Position to start playing automatically, or -1 when the intent carries none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Asks for a list only when the manager is neither loading nor expanding. An expandable
        // list is loaded from the saved file with a one-day max age, or with 0 while a track info
        // dialog is being restored. A fixed list is built here from resource arrays and shown at
        // once.
        if (!Radio78968_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio78968_track_types,
                    R.array.Radio78968_track_files);
            if (playlistExpandable) {
                refreshPending = true;

                long tooOldMillis = PLAYLIST_REQUIRES_REFRESH_MILLISECS;
                if (showingTrackInfo || (trackInfoItem != null)) {
                    tooOldMillis = 0;
                }
                loadPlaylist(tooOldMillis);
            } else {
                // The non-expandable list uses the same name, repeat mode and id as
                // expandPlaylist, so the service's list and this one can be recognised as the same
                // list.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio78968/radio_playlist_408352_260045_78968";
                final Playlist.PlaylistExpander tracks = expander.setTracks(this,
                        R.array.Radio78968_track_files,
                        R.array.Radio78968_track_titles,
                        R.array.Radio78968_track_descriptions,
                        R.array.Radio78968_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy, so its result will arrive through PlaylistManagerReceiver. Only
            // a fresh start works out expandability again; after recreation the restored flags are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio78968_track_types,
                        R.array.Radio78968_track_files);
                refreshPending = playlistExpandable;
            }
            if (Radio78968_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the text colour from the toolbar theme swatch.
        applyToolbarColor(-1);
    }

    /**
     * The Activity creates each managed dialog once and caches it until removeDialog, so this only
     * builds the shells; onPrepareDialog fills or starts them on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        final Context context = this;

        switch (id) {
            case GET_METADATA_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, so the next
                // request builds a fresh progress dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_METADATA_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            case TRACK_INFO_DIALOG: {
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll offset.
                trackInfoView = LayoutInflater.from(context).
                        inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(context)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
            }
            break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar when visible and removed otherwise. Refresh stays only
     * for expandable lists; once it exists, a spinner request made earlier (progressPending) is
     * retried.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem showShareInfoMenuItem = menu.findItem(R.id.share);
            if (showShareInfoMenuItem != null) {
                showShareInfoMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (showShareInfoMenuItem != null) {
                    showShareInfoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    showShareInfoMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                stopRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share text comes from the service when it has a track: its now-playing text, plus the item
     * uri for remote items. Otherwise it comes from the playlist's current item, and if still
     * empty from the "listening to" fallback. The shuffle items leave handled false, so
     * super.onOptionsItemSelected also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder text is not worth sharing, so it is treated like
                    // an empty title.
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getText(this, themeColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                handled = true;
                final Toast toast2 =
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast2.show();
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.repeat_mode_all:
                if ((playlist != null)) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if ((playlist != null)) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_off:
                if ((playlist != null)) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            // Refresh saves the scroll position and current track, then asks the manager to
            // rebuild the list from resources; expandPlaylist also starts the refresh spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getBroadcastAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Items this method did not handle return whatever super.onOptionsItemSelected returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and current track are written on every pause, so
        // refreshPlaylistAdapter can restore the scroll position later.
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * For the info dialog, this copies the trackInfo fields into the view. It does nothing unless
     * showingTrackInfo is set and the view exists. For the metadata dialog, it starts the fetch
     * for trackInfoItem. The fetch is started here, not in onCreateDialog, because the cached
     * dialog is prepared again on every showDialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (!showingTrackInfo || (trackInfoView == null))
                return;

            {
                final View view = trackInfoView;

                TextView textView;
                View heading, vline;

                textView = (TextView) view.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the "track has no title" text instead of a blank first
                    // line.
                    String title = trackInfoTitle2;
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                // Each optional section (artist, album, year, trackInfoShoutcast, description)
                // shows its heading, rule and text only when its field is non-empty; otherwise all
                // three are GONE, so empty sections leave no gaps.
                heading = view.findViewById(R.id.artist_heading);
                vline = view.findViewById(R.id.artist_line);
                textView = (TextView) view.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = view.findViewById(R.id.album_heading);
                vline = view.findViewById(R.id.album_line);
                textView = (TextView) view.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = view.findViewById(R.id.year_heading);
                vline = view.findViewById(R.id.year_line);
                textView = (TextView) view.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = view.findViewById(R.id.shoutcast_heading);
                vline = view.findViewById(R.id.shoutcast_line);
                textView = (TextView) view.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The saved scroll offset is restored only when a description is shown, since that
                // is the section long enough to scroll.
                boolean descriptionShown = false;
                heading = view.findViewById(R.id.description_heading);
                vline = view.findViewById(R.id.description_line);
                textView = (TextView) view.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        descriptionShown = true;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                if (descriptionShown) {
                    final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the dialog is laid out; scrolling
                        // before layout has no height to scroll within.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == GET_METADATA_DIALOG) {
            // Nothing to fetch, for example when the item was cleared by a cancel; an error
            // runnable is posted instead of starting a task.
            final AudioItem item = trackInfoItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Radio78968TrackInfoErrorRunnable(this));
                }
                return;
            }

            // Live streams are queried with StreamInfoTask2 unless the uri equals lastBadUrl, in
            // which case empty info is shown at once.
            if (item.type.isLiveStream()) {
                if (isDifferentFromLastBad(item.uri)) {
                    trackInfoItem = item;
                    StreamInfoTask2.ResultCallback callback = new Radio78968StreamInfoCallback(this, item);
                    final StreamInfoTask2 task = new StreamInfoTask2(callback);
                    metadataTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, TrackInfo2.empty());
                }
            } else {
                trackInfoItem = item;
                final TrackInfoListener callback = new Radio78968TagInfoListener(this, item);
                // Assets are opened from the APK; a non-empty playlist folder is put in front of
                // the uri, so folder "tracks" and uri "a.mp3" open "tracks/a.mp3". Other items are
                // read from their uri with StreamInfoTask.
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(callback);
                    metadataTask = task;
                    try {
                        String fileName = item.uri;
                        final String assetFolder = (playlist != null) ? playlist.folder : null;
                        if ((assetFolder != null) && !("".equals(assetFolder))) {
                            fileName = assetFolder + "/" + fileName;
                        }
                        final AssetFileDescriptor afd =
                                getAssets().openFd(fileName);
                        task.execute(afd);
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio78968BlankTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    final StreamInfoTask task = new StreamInfoTask(callback);
                    metadataTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked, since each request asks for the single storage
     * permission. The pending request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST_CODE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_REQUEST_CODE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE_FOR_ALARM_REQUEST_CODE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On return from the background, an expandable list is brought up to date from the manager's
     * status: EXPANDED expands again, SAVED reloads the file with the one-day max age, and any
     * other status is left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status =
                    Radio78968_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long tooOldMillis = PLAYLIST_REQUIRES_REFRESH_MILLISECS;
                loadPlaylist(tooOldMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is saved only while the info dialog is showing; otherwise the bundle has
     * no "TrackInfoScrollY" entry and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        final AudioItem item = trackInfoItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        boolean showingInfo = showingTrackInfo;
        int scrollY = 0;

        outState.putBoolean("ShowingTrackInfo", showingInfo);
        if (showingInfo && (trackInfoView != null)) {
            final View view = trackInfoView;
            final View scrollView = view.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle2);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The player type preference is read again on each start. The service is bound with a START
     * intent unless a bind is done or in flight. Receivers are created only when null, matching
     * onStop, which unregisters them and sets them to null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            final Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR are
        // all handled by AudioServiceReceiver.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Results of the manager's LOAD, SAVE and EXPAND requests, and its errors, arrive here.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app408352.Radio78968.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78968.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet this does nothing; onServiceConnected calls it again
        // once the binding completes.
        updatePlaybackUi();
    }

    /**
     * The list is saved to file unless the manager is already saving or expanding. The cache sync
     * is cancelled, the service is unbound, and the receivers are unregistered. Blinking and the
     * progress loop are stopped with the time view left visible, and the views are released for a
     * fresh lookup on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio78968_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        progressBar = null;

        // Besides collapsing the refresh item, this clears progressPending so no spinner retry is
        // carried past the stop.
        startRefreshAnimation();
    }

    /**
     * -1 means no swatch colour; the control bar keeps its background and only the text colour is
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // --------------------------------------------------------------------------------------------
    // Private methods

    private void requestStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio78968.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio78968.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A code outside the three sound codes sets nothing, but the pending request is still
            // cleared.
            switch (requestCode) {
                case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_FOR_ALARM_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Builds the share text. With title "Song", artist "A", no album, year "1999" and a remote uri
     * "u", the result is "Song (A, 1999) u" inside the listening_to string. An item without a
     * title uses its uri alone, and a null item passes an empty string to the format.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String playingTitle = "";

        if ((item != null) &&
                (item.title != null) && (item.title.length() > 0)) {
            String title = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            final boolean artistPresent = (artist != null) && (artist.length() > 0);
            final boolean albumPresent = (album != null) && (album.length() > 0);
            final boolean yearPresent = (year != null) && (year.length() > 0);

            if (artistPresent || albumPresent || yearPresent) {
                title += " (";

                if (artistPresent) {
                    title += artist;
                    if (albumPresent) {
                        title += ", " + album;
                    }
                    if (yearPresent) {
                        title += ", " + year;
                    }
                } else if (albumPresent) {
                    title += album;
                    if (yearPresent) {
                        title += ", " + year;
                    }
                } else if (yearPresent) {
                    title += year;
                }
                title += ")";
            }

            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
            playingTitle = title;
        } else if (item != null) {
            // Last resort
            if ((item.uri != null) && (item.uri.length() > 0)) {
                playingTitle = item.uri;
            }
        }
        return getString(R.string.listening_to, playingTitle);
    }

    /**
     * Starts the manager's LOAD with the fixed file name and max age; the outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long tooOldMillis) {
        // Build intent to load a list of audio tracks
        final Intent loadIntent =
                new Intent("net.mivorio.dev260045.app408352.Radio78968.PlaylistManager.action.LOAD",
                        null, this, Radio78968_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra(
                "net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS",
                tooOldMillis);
        startService(loadIntent);
    }

    /**
     * Picks the text colour from the argument, or for -1 from the toolbar theme swatch when the
     * theme attribute exists. It then derives toolbarIconColor from the swatch and tints play,
     * pause and stop with SRC_IN and recolours the title and time text.
     */
    private void applyToolbarColor(final int toolbarTextRgb) {
        if (toolbarTextRgb == -1) {
            final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                final int swatchTextRgb =
                        ThemeUtils.getTextColor(ThemeUtils.getSwatch(this, toolbarThemeResId));
                toolbarTextColor = swatchTextRgb;
            }
        } else {
            toolbarTextColor = toolbarTextRgb;
        }
        toolbarIconColor = toolbarTextColor;

        final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            final int darkTextRgb = ThemeUtils.getIconColor(
                    ThemeUtils.getSwatch(this, toolbarThemeResId), toolbarTextColor);
            toolbarIconColor = darkTextRgb;
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTextColor);
        }
        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarTextColor,PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * External storage must be mounted, the position valid and the item not a live stream, and the
     * ringtone type also needs telephony hardware. When all checks pass, SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type. Each failed check shows
     * its own toast instead.
     */
    private void setAsRingtone(final int trackIndex, final int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    final AudioItem.AudioType itemType = item.type;
                    if (!itemType.isLiveStream()) {
                        boolean isAllowed = true;
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            isAllowed = false;
                        }
                        if (isAllowed) {
                            final Intent ringtoneIntent =
                                    new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra(
                                    "net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra(
                                    "net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra(
                                    "net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            // Can't set ringtone if there is no telephony hardware present
                            final Toast toast = Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        final Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    final Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            // Can't set ringtone when external storage is unavailable
            final Toast toast = Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Creates the adapter the first time and hands the list to it afterwards, then scrolls to the
     * saved "listIndex". A pending auto-play runs only with a connected service, and only when it
     * is stopped or paused on a different list; without a service it waits for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio78968));
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reset scroll position to last known position
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean match = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            ((audioService.isPaused()) && !match)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean match = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            ((audioService.isPaused()) && !match)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The manager reads the list from its static current-playlist slot, so the slot is set before
     * the SAVE intent starts.
     */
    private void savePlaylistToFile() {
        final Intent saveIntent =
                new Intent("net.mivorio.dev260045.app408352.Radio78968.PlaylistManager.action.SAVE",
                        null, this, Radio78968_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio78968_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The mode goes to both the shown list and the service's list so they agree. Its name is
     * stored under "PLAYLIST_MODE", which getPlaylistMode reads before any list value.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Like setShuffleMode, it updates the service and the shown list and stores the enum name,
     * here under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Play and pause are shown one at a time. Pause appears only when playing is true and the
     * service holds this playlist, so playback of some other list leaves the play button showing
     * here.
     */
    private void updateControls(boolean playing) {
        final boolean isPlaying = playing && isPlayingCurrentPlaylist();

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
     * Mode settings live in this named file, separate from getPreferences, which holds this
     * activity's scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, and valueOf throws IllegalArgumentException on a name that is not a
     * constant. Without a stored name, the shown list's mode, then the service's mode, then
     * SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final String modeName = getPrefs().getString("PLAYLIST_MODE", null);
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * With a refresh item, its action view is expanded and the pending flag cleared. Without one,
     * progressPending is set so onCreateOptionsMenu can apply it later.
     */
    private void stopRefreshAnimation() {
        boolean notAnimating;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            notAnimating = false;
        } else {
            notAnimating = true;
        }
        progressPending = notAnimating;
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * A device with no TelephonyManager is treated as having telephony; only an explicit
     * PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        final TelephonyManager phone = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null) {
            hasTelephony = phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getBroadcastAction() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Works only while the service plays this playlist. The title is written only when the view
     * reference was cleared, as after onStop or playTrack. The clock is set from the position, and
     * the once-a-second loop is restarted while playing. removeCallbacks first keeps a second copy
     * of the loop from running.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                boolean shouldUpdateTitle = audioService.hasTrack();
                if (shouldUpdateTitle) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int playPos = audioService.getPosition();
                    if (playPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(playPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updateControls(audioService.isPlaying());
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Kept in statusText so the title can be saved and compared by the receiver's stopped logic.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the cursor, then takes the item from the adapter at that index. Playback starts only
     * when the item exists and a service is connected. If the service is not bound yet, the same
     * PLAY intent is used to bind; otherwise the UI is refreshed at once.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem itemA = null;
        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            itemA = (AudioItem) adapter.getItem(index);
        }
        if ((itemA != null)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the reference makes updatePlaybackUi look the view up again and write
                // the new track's title.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three shown constants.
     */
    private String ringtoneTypeName(final int type) {
        int nameResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    private void showToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the whichButton value; dismissing
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create();
        dialog.show();
    }

    /**
     * Records the pending request, then offers to open the system write-settings screen for this
     * package. Declining or cancelling drops the request; accepting continues in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                                startActivityForResult(intent,
                                        START_PERMISSIONS_ACTIVITY_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android M, apps may write system settings without asking, so the check counts as
     * passed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Gives the manager an empty list with this screen's name, modes and id through the static
     * slot, plus the resource ids to fill it from. The manager is told to save after expanding and
     * answers with PLAYLIST_EXPANDED or ERROR. The refresh spinner starts here.
     */
    private void expandPlaylist() {
        final Intent expandIntent =
                new Intent("net.mivorio.dev260045.app408352.Radio78968.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio78968_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio78968/radio_playlist_408352_260045_78968";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio78968_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78968_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78968_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78968_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78968_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        stopRefreshAnimation();
    }

    /**
     * Clears the fetch state at once, then does the UI work through the handler, since fetch
     * callbacks may come from another thread. With real info, the title becomes "Station", a blank
     * line, then "Song"; for empty info (compared by identity) only the item title is used. The
     * listener and bitrate lines go to trackInfoShoutcast.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_METADATA_DIALOG);
					String separator = System.getProperty("line.separator");

                    if ((info != null) && (info != TrackInfo2.empty())) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle2 =
                                    item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle2 = item.title;
                        }
                        String sWhat = getString((info.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        String sListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String sPeak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String sMax = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String sBitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = sWhat + separator + sListeners + separator + sPeak +
                                separator + sMax + separator + sBitrate;
                    } else {
                        trackInfoTitle2 = item.title;
                        trackInfoShoutcast = "";
                    }

					// Artist, album and year are cleared so values from an earlier track do not
					// reappear; the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastBad(item.uri);
				}
			});
        }
    }

    /**
     * A null url counts as the same as the last bad one, so a missing uri never starts a network
     * fetch.
     */
    private boolean isDifferentFromLastBad(final String url) {
        boolean isDifferent = true;
        if ((url == null) || url.equals(lastBadUrl)) {
            isDifferent = false;
        }
        return isDifferent;
    }

    /**
     * Stores the first fully visible row, with -1 (nothing fully visible) stored as 0, plus the
     * player state name and the current track when there is a playlist.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int lastViewable =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastViewable == -1) {
                lastViewable = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastViewable);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track when the lists match
    private void applyPlaylistToService(final Playlist list) {
        if ((audioService != null) && (list != null)) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // An equal list leaves the index alone. A list that does not match the service's
                // returns without touching the service at all.
                boolean identical = serviceList.equals(playlist);
                if (!identical) {
                    if (!serviceList.matches(list)) {
                        return;
                    }
                    // When the service's index is -1 or no longer points at the item actually
                    // playing, the playing item is looked up in the new list, first by item and
                    // then by uri. For example, after a reload that moved the track from 3 to 5,
                    // the cursor becomes 5.
                    int selectedIndex = serviceList.getCurrentIndex();
                    if ((selectedIndex == -1) ||
                            !AudioItem.areSame(serviceList.getItem(selectedIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedIndex = list.indexOfItem(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (list.isValidIndex(selectedIndex)) {
                        list.setCurrentIndex(selectedIndex);
                    }
                }
                // The new list takes on the service's playback state. The handover below also runs
                // when the service had no list.
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    // --------------------------------------------------------------------------------------------
    // Inner classes

    final class CacheSyncTask extends AsyncTask {
        Radio78968 radio;

        @Override
        protected final Object doInBackground(final Object[] params) {
            Radio78968 r = radio;
            boolean needsUpdate = false;
            final Playlist playlist = r.playlist;
            boolean changed = false;
            if ((playlist != null) && (r.audioCacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean cacheOnPlayEnabled = CacheSettings.isAutoDownloadEnabled();

                final AudioCacheService cache = r.audioCacheService;
                AudioService service = r.audioService;
                AudioItem currentItem = null;
                boolean playlistIsCurrent = false;
                // Items of other lists compare against AudioItem.empty(), so the per-item
                // isCurrentItem test is made against a placeholder rather than null.
                if (service != null) {
                    playlistIsCurrent = playlist.matches(service.getPlaylist());
                    if (playlistIsCurrent) {
                        currentItem = service.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                }
                if (service != null) {
                    final int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // A cancel from onStop ends the loop between items; items already
                        // reconciled stay changed.
                        if (isCancelled())
                            break;

                        final AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String fileName = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (cache.hasItem(fileName)) {
                            CacheItem cacheItem = cache.getCacheItem(fileName);
                            // A record marked cached stays cached only if caching is on and its
                            // file exists; otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                boolean isCached = false;
                                if (cachingEnabled &&
                                        (cache != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                    String filePath = cache.getFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    if (file.exists()) {
                                        isCached = true;
                                    }
                                }
                                if (!isCached) {
                                    cache.setCached(fileName, false);
                                    changed = true;
                                }
                            } else {
                                // A download that finished but is not yet flagged becomes cached
                                // when its file exists, or goes back to NONE when it does not.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    if (cachingEnabled &&
                                            (cache != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        String filePath = cache.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            isCached = true;
                                        }
                                    }
                                    if (isCached) {
                                        cache.setCached(fileName, true);
                                    } else {
                                        cache.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued items start downloading. An item still
                            // marked PLAYING or STREAMING that is not the current track is set to
                            // STOPPED, which clears leftover states after a track change.
                            if (cacheOnPlayEnabled &&
                                    (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.startDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!(playlistIsCurrent && isCurrentItem)) {
                                    cache.setState(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and otherwise unchanged.
                        if (playlistIsCurrent && isCurrentItem) {
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    cache.setState(fileName, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setState(fileName, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (service.isPaused()) {
                                cache.setState(fileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and play states are left as they
                    // are.
                    final int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        final AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String fileName = item.uri;
                        if (cache.hasItem(fileName)) {
                            CacheItem cacheItem =
                                    cache.getCacheItem(fileName);

                            if (cacheItem.cached) {
                                boolean isCached = false;
                                if (cachingEnabled && (cache != null)) {
                                    if ((cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        String filePath = cache.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            isCached = true;
                                        }
                                    }
                                }
                                if (!isCached) {
                                    cache.setCached(fileName, false);
                                    changed = true;
                                }
                            } else {
                                CacheItem.CacheState state = cacheItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    if (cachingEnabled && (cache != null)) {
                                        if ((cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            String filePath = cache.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }
                                    if (isCached) {
                                        cache.setCached(fileName, true);
                                    } else {
                                        cache.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (r.playlist != null) {
                final AudioCacheService cache = r.audioCacheService;
            }
            needsUpdate = changed;
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate.booleanValue()) {
                Radio78968 r = radio;
                if (r != null) {
                    final RecyclerView listView = r.recyclerView;
                    if (listView != null) {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts. Every broadcast is ignored unless the service
     * holds this playlist, so a list played from another screen cannot change this one's UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Make sure this is for the current playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Playing and Preparing show pause and stop the blink. Preparing also resets the
                // clock and seek bar to zero, and Paused starts the blink. After any state change
                // the rows are redrawn so the row highlight follows.
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        if ((blinkController != null) &&
                                (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if ((blinkController != null) &&
                                (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updateControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped resets the seek bar and clock and clears the title, except when it
                    // already shows the "no track" placeholder.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if ((blinkController != null) &&
                                (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
						}
                        if (statusText != null &&
                                !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
						}
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra(
                            "net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !(statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Takes the service from the ServiceBinder's reference and refreshes the UI. It starts
     * blinking when the service is paused on this list and then reconciles lists: an empty service
     * list receives this one, and a matching one replaces the shown list so both share one cursor.
     * Any pending auto-play runs last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            audioService =
                    (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            AudioService service = audioService;
            if (service != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (service.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList == null) || (serviceList.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // Adopting the service's list object keeps the shown highlight and the
                        // service's current track as the same state.
                        if (playlist.matches(serviceList)) {
                            playlist = serviceList;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }

                    // An auto-play index starts only when the service is stopped or paused on a
                    // different list. The auto-play pending case below plays track 0 whatever the
                    // service state.
                    if (autoPlayTrackIndex >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() &&
                                !playlist.matches(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
					}
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Keeps a reference to the cache service, then sets its current file and loads this screen's
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio78968_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Results of the manager's load, expand, save and error actions. Repeat is carried over from
     * the current list and shuffle comes from getPlaylistMode on every new list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Radio78968 r = Radio78968.this;

            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio78968.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // The match is computed against the old list before it is replaced; a service
                // without a list counts as a match, so it will receive the new one.
                boolean match = false;
                if (r.audioService != null) {
                    final Playlist serviceList = r.audioService.getPlaylist();
                    match = ((serviceList == null) ||
                            serviceList.matches(r.playlist));
                }

                // The new list keeps the old repeat mode and takes shuffle from the stored
                // preference.
                final Playlist.RepeatMode repeatMode = r.playlist != null ? r.playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode mode = r.getPlaylistMode();
                Playlist loadedList = Radio78968_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    r.playlist = loadedList;
                    r.playlist.repeatMode = repeatMode;
                    r.playlist.shuffleMode = mode;

                    r.applyPlaylistToService(r.playlist);

                    r.refreshPlaylistAdapter();
                    // A freshly loaded list is saved again, so the saved file is rewritten with
                    // the modes just applied.
                    r.savePlaylistToFile();

                    if (match) {
                        r.audioService.setPlaylist(r.playlist);
                        r.audioService.playerType = 3;
                    }

                    r.updatePlaybackUi();
                    if (r.audioService != null) {
                        if (r.isPlayingCurrentPlaylist()) {
                            if (r.audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (r.blinkController != null) {
                                    r.blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app408352.Radio78968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // A failed or missing load falls back to rebuilding the list from resources.
                r.expandPlaylist();
            } else if ("net.mivorio.dev260045.app408352.Radio78968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                boolean match = false;
                if (r.audioService != null) {
                    final Playlist serviceList = r.audioService.getPlaylist();
                    match = ((serviceList == null) ||
                            serviceList.matches(r.playlist));
                }

                final Playlist.RepeatMode repeatMode = r.playlist != null ? r.playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode mode = r.getPlaylistMode();
                final Playlist loadedList = Radio78968_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    r.playlist = loadedList;
                    r.playlist.repeatMode = repeatMode;
                    r.playlist.shuffleMode = mode;

                    r.applyPlaylistToService(r.playlist);

                    r.refreshPlaylistAdapter();

                    if (match) {
                        r.audioService.setPlaylist(r.playlist);
                        r.audioService.playerType = 3;
                    }
                }
                // Expansion is finished, so the spinner stops even when the manager produced no
                // list.
                r.startRefreshAnimation();
            } else if ("net.mivorio.dev260045.app408352.Radio78968.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.Radio78968.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                String statusName =
                        intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    // Only expansion errors need handling here, since they leave the refresh
                    // spinner running.
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            r.startRefreshAnimation();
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
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
