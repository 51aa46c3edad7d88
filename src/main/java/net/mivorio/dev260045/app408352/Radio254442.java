/*
 * Runs a radio playlist screen. It lists the tracks in a RecyclerView, binds to AudioService and
 * steers playback by sending it action intents, and copies the service's local broadcasts into the
 * title, the time display and the play/pause buttons. The playlist comes from
 * Radio254442_PlaylistManager, which either loads a saved JSON file or expands resource arrays;
 * the result arrives through PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts that read the
 * manager's current playlist. A chain of context-menu steps asks for write-settings and then
 * storage permission before SetRingtoneService starts, carrying the choice in pendingRequestCode
 * and pendingRequestArg. onStart binds the service and registers the receivers; onStop saves,
 * unbinds and unregisters them.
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
 * Listens for clicks on the play, pause and stop buttons, and for row clicks and row context menus
 * from PlaylistAdapter. Its playlist field is pushed to AudioService when playback starts. When
 * isSamePlaylist matches, onServiceConnected adopts the service's own instance instead, so both
 * sides then share one object and one current index.
 */
public class Radio254442 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    //region Member variables

    private static boolean sm_restoreEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and a fixed key.
     */
    private static MivorioActivity.ParentChecker sm_parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the value from AppInfo.getAppNameResId, filled once in onCreate while it is still -1.
     * The share paths pass it to AppInfo.getText to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * In-process broadcast manager that registers the three receivers in onStart and unregisters
     * them in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Which ringtone request (a RequestCodes value from 1 to 3) waits on the write-settings screen
     * or a permission prompt; -1 means none. It survives the trip through onActivityResult and
     * goes back to -1 after each completion, denial or cancel.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position the pending request applies to, -1 when none. onActivityResult continues
     * only when both this and pendingRequestCode are set, and onRequestPermissionsResult reads it
     * to pick the track.
     */
    private int pendingRequestArg = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType; STREAM only holds until the
     * first onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and color of the title and time text.
     * applyToolbarColor recomputes it, and leaves it unchanged when it is given -1 and no toolbar
     * theme attribute resolves.
     */
    private int textColor = -536870913;
    /**
     * Derived from textColor in applyToolbarColor, adjusted by ThemeUtils.getIconColor when a
     * toolbar theme resolves.
     */
    private int iconColor = -536870913;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with the no_track string before the title is cleared on stop.
     */
    private String statusText;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so onStart does not start a second bind while the first
     * connection is still pending. It is cleared together with serviceBound in onStop.
     */
    private boolean serviceBindRequested = false;

    //region Android configuration

    private boolean ringtoneAllowed = false;
    /**
     * Feature switches for the row context menu, together with ringtoneAllowed above. Nothing in
     * this class assigns them again, so with these values the menu offers track info and share,
     * and the ringtone, notification and alarm branches in onContextItemSelected stop at their
     * guards.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action; when true, the action is forced
     * into the toolbar with its share icon.
     */
    private boolean shareVisible = true;

    //endregion

    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheConnection. While it is null, the download, download-and-play and delete
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheLoader cacheListener;
    /**
     * Background task that reconciles cache records; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Flipped by each blinkTask tick, so the time display alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity. Fetch results are posted through it, so the
     * dialog work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Found in onCreate from R.id.recycler and used without null checks in onClick, playTrack and
     * the receivers, so the layout must provide it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the refresh action stays in the options menu. It is set when the playlist can be
     * expanded from resources, and it is saved and restored across recreation.
     */
    private boolean needRefresh;
    /**
     * Refresh menu entry, kept so showRefreshProgress and hideRefreshProgress can expand or
     * collapse its action view. It is null while no menu exists or when the entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred request to show refresh progress. It is recorded when the menu item does not
     * exist yet, and onCreateOptionsMenu applies it.
     */
    private boolean refreshProgressShown;
    /**
     * When true, refreshList and onServiceConnected start track 0 and clear the flag; onCreate
     * sets it false.
     */
    private boolean autoPlayPending;
    /**
     * True when the manager service builds the playlist (load or expand) instead of onCreate
     * building it directly from resources. It decides whether onRestart reloads and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * Playlist shown in the list; after onServiceConnected it can be the same instance the service
     * holds.
     */
    private Playlist playlist;

    //region Track info

    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState, reapplied
     * after layout in onPrepareDialog, and reset to 0 for each new fetch.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's text fields are written by fetchTrackInfo and saved and restored with the
     * instance state. A null or empty field hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo so it survives recreation,
     * and cleared once a result, a failure or a cancel arrives.
     */
    AudioItem pendingItem;
    /**
     * AsyncTask running that fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri that isNewHtml rejects: a live-stream item with this uri gets empty info at once instead
     * of a new fetch. It is saved as LastBad7Html, and volatile makes a write on one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is, or should be, on screen. Its OK and cancel handlers
     * clear it, and it is restored from ShowingTrackInfo.
     */
    boolean showingTrackInfo;

    //endregion

    //region Controls

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Seek bar view, found lazily in resetProgress and nulled in onStop. While it is null, the
     * progress and position code updates only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached title view. onStop and playTrack null it so the next refreshPlaybackUi, which sets
     * the title only while this is null, writes the current now-playing text.
     */
    private TextView trackTitleView;

    //endregion

    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is reset to -1
     * once refreshList or onServiceConnected acts on it, so it is handled at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    //endregion

    //region overrides

    @Override
    public void onItemClick(final int viewType) {
        // Despite its name, the argument is the tapped row's playlist position. Negative values
        // are dropped before playTrack.
        if (viewType < 0) return;
        playTrack(viewType);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the action in its group id and the playlist position in its item id, so
     * onContextItemSelected can recover both. For example, sharing row 5 adds group 4 with item id
     * 5.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A missing playlist or an out-of-range position leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        // Without an item there is no title for the header and no track info entry.
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        else {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        // The ringtone entry also needs telephony; hasTelephony is false only when the phone type
        // is none.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio254442_activity_title);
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
        return sm_parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return from the write-settings screen is handled here. The grant is read from
        // canWriteSettings, not from resultCode, and a request still pending moves on to the
        // storage permission step.
        if (requestCode == RequestCodes.REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingRequestArg);
                }
            } else {
                // Settings are still not writable, so the pending request is dropped.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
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
        Intent intent;

        if (view == null) return;
        switch (view.getId()) {
            // Play gives the service this activity's playlist and starts its current index, or 0
            // when there is no playlist. Nothing is sent while no service reference is held.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The value 3 is used for playerType and the PLAYER_TYPE extra throughout this
                    // class.
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service is on this playlist, it changes tracks itself. Otherwise only
                // the activity's cursor moves and the rows are redrawn; no audio starts.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode. Without a playlist, getRepeatMode reports OFF, so the first tap picks
                // ONE_TRACK.
                switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are the playlist positions set by onCreateItemContextMenu; id -1 belongs to no
        // row and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        Intent intent;
        String extra;
        PendingIntent autoPlayIntent;
        PendingIntent loadIntent;
        boolean trackEvent = false;
        switch (item.getGroupId()) {
            // Group 6 only records the item and shows dialog 3; the fetch itself starts in
            // onPrepareDialog for that dialog.
            case 6: // track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                // Groups 1 to 3 share one flow. When system settings can be written, the storage
                // permission step follows at once; otherwise the user is first sent to the
                // write-settings screen, with the row position carried in pendingRequestArg.
                if (!ringtoneAllowed) break;
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(RequestCodes.REQUEST_SET_RINGTONE, position);
                }
                else {
                    requestWriteSettingsThenSet(RequestCodes.REQUEST_SET_RINGTONE, position);
                }
                break;
            case 2: // notification sound
                if (!notificationAllowed) break;
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(RequestCodes.REQUEST_SET_NOTIFICATION, position);
                }
                else {
                    requestWriteSettingsThenSet(RequestCodes.REQUEST_SET_NOTIFICATION, position);
                }
                break;
            case 3: // alarm sound
                if (!alarmAllowed) break;
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(RequestCodes.REQUEST_SET_ALARM, position);
                }
                else {
                    requestWriteSettingsThenSet(RequestCodes.REQUEST_SET_ALARM, position);
                }
                break;
            // Shares plain text built by describeItem. A missing item or playlist shows a toast,
            // and no share activity starts.
            case 4: // share
                if (!shareAllowed) break;
                intent = null;
                if (playlist != null) {
                    // get selected track
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // get a nicely-formatted description of the selected track
                        extra = describeItem(selectedItem);
                        // if description is empty, get default share text
                        if (extra.length() == 0) {
                            extra = getString(R.string.listening_to, AppInfo.getText(this, accentColor));
                        }
                        // create share intent
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, extra);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    // we have a valid share intent, so start sharing
                    startActivity(intent);
                }
                break;
            // Download and play applies only to downloadable items that are not live streams. A
            // PLAY intent for AudioService, carrying the row, playlist id, manager prefix and
            // title, is wrapped in a PendingIntent and handed to the cache service together with
            // the item's uri.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator code. With flags 0, the
                        // system would otherwise return an earlier PendingIntent with an equal
                        // Intent, still carrying its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist2 = playlist;
                        String title = item2.title;
                        intent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (playlist2 != null) {
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", playlist2.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio254442_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                        }
                        // The manager's LOAD intent for the saved playlist file travels inside the
                        // play intent as a second PendingIntent.
                        Intent playlistLoadIntent = Radio254442_PlaylistManager.getLoadIntent(this, "Radio254442_playlist.json");
                        loadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false, true, autoPlayIntent);
                        }
                        else {
                            // register a PendingIntent to play item when cache is ready
                            intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item2.uri);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent); // launches AudioCacheService
                        }
                        trackEvent = true;
                    }
                }
                break;
            // Download only, with the same eligibility as group 11, and AUTOPLAY false in the
            // fallback intent.
            case 12:
                // start downloading selected track
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.uri);
                        }
                        else {
                            intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item2.uri);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                            // launches AudioCacheService if not already running
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; this group has no intent fallback.
            case 13:
                // stop downloading selected track
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // play selected track
                playTrack(position);
                trackEvent = true;
                break;
            // Pause here, and stop in group 17, act only when the service plays this playlist and
            // this row is the current index. Cache use is turned off before the action is sent.
            case 16:
                // if already playing this playlist and item, send the pause action. else ignore.
                if (audioService == null
                        || playlist == null
                        || !playlist.isSamePlaylist(audioService.getPlaylist())
                        || !playlist.isCurrentIndex(position))
                    break;
                audioService.playerType = 3;
                audioService.setUseCache(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            case 17:
                // if already playing this playlist and item, stop playing. else ignore.
                if (audioService == null
                        || playlist == null
                        || !playlist.isSamePlaylist(audioService.getPlaylist())
                        || !playlist.isCurrentIndex(position))
                    break;
                audioService.playerType = 3;
                audioService.setUseCache(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            // Restarting the current row also resets the service's position. For any other row,
            // only the cache progress under playlist.keyAt(position) is zeroed, which needs a
            // bound cache service. Rows are redrawn only when something changed.
            case 18:
                // restart selected track and reset its progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.keyAt(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.keyAt(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent that starts AudioCacheService.
            case 19:
                // delete file from cache
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(item2.uri);
                        }
                        // launch AudioCacheService if not already running
                        else {
                            intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Groups not handled here go to the superclass, whose answer is returned.
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio254442_activity_title);

        ViewStub stub;
        // The controls bar is inflated from a stub; View.NO_ID keeps the id the inflated layout
        // gives its own root.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already known; updatePlayPauseButtons repeats the
        // same lazy lookup.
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

        // initialize recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter's content do not change
        // the list's own size. recyclerView is used without null checks from here on.
        recyclerView.setHasFixedSize(true);
        // define layout for recyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once per instance.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Reads back what onSaveInstanceState wrote, under the same keys. restoringTrackInfo
        // becomes true when the info dialog was open or a fetch was under way.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // start collecting Playlist
        if (!Radio254442_PlaylistManager.isLoadingOrExpanding(this)) {
            // not currently loading or expanding playlist
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio254442_track_types,
                    R.array.Radio254442_track_files);
            // With the manager idle, an expandable playlist is loaded (or expanded, if no saved
            // copy loads) in the background and arrives later through the receiver. A fixed
            // playlist is built below from resource arrays and shown at once.
            if (playlistExpandable) {
                needRefresh = true;
                // load the saved playlist; if it is not loaded, it gets expanded
                long maxAgeMillis =
                        (!showingTrackInfo && !restoringTrackInfo) ? 24L * 60L * 60L * 1000L : 0;
                // A saved copy may be up to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) old.
                // While the track info dialog is shown or being restored, 0 is passed instead.
                loadPlaylist(maxAgeMillis);
            }
            else {
                // playlist is not expandable, so build it directly from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio254442/radio_playlist_408352_260045_254442";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Radio254442_track_files,
                        R.array.Radio254442_track_titles,
                        R.array.Radio254442_track_descriptions,
                        R.array.Radio254442_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // build runs synchronously here, so refreshList can show the rows immediately.
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // The manager is already busy. Expandability is recomputed only on a fresh start;
            // otherwise the restored flag stands. An expansion in progress shows refresh progress,
            // or defers it until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio254442_track_types,
                        R.array.Radio254442_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio254442_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation") Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarColor take the toolbar theme's text color.
        applyToolbarColor(-1);
    }

    /**
     * Two managed dialogs: id 2 shows the track info, and id 3 is the indeterminate progress shown
     * while that info is fetched. onPrepareDialog fills their content each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its text fields and its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both closing paths clear showingTrackInfo, so onPrepareDialog
                                // and the next saved state no longer treat the dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes dialog 3, so the next
                // showDialog(3) creates the dialog again and onPrepareDialog starts a new fetch.
                // With no task pending, cancelling changes nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is kept and pinned to the toolbar when shareVisible. Refresh stays only while
     * needRefresh, and a progress request recorded before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // get menu inflater
        MenuInflater inflater = getMenuInflater();
        // inflate options menu
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // get share icon
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink timer and any running fetch, then drops the item and the service reference
     * before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        blinkTask.stop();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle and repeat choices are only recorded inside the switch and applied after it. A
        // shuffle choice leaves handled false, so the superclass still receives the item and its
        // answer is returned. A repeat choice counts as handled only when a playlist exists.
        Playlist.ShuffleMode shuffle = null;
        Playlist.RepeatMode repeat = null;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.repeat_mode_off:
                repeat = Playlist.RepeatMode.OFF;
                handled = false;
                break;
            case R.id.repeat_mode_single:
                repeat = Playlist.RepeatMode.ONE_TRACK;
                handled = false;
                break;
            case R.id.repeat_mode_all:
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Prefers the service's now-playing text, unless it equals no_track, followed by the
            // current item's web uri. Otherwise it describes the playlist's current item, and with
            // neither it uses the default text. Example: now-playing text T and web uri U give the
            // listening_to text for T, a space, then U.
            case R.id.share:
                // get description of current track
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasWebUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                // if description is empty, get default share text
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getText(this, accentColor));
                }
                // share description of current track
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll row and playback state are saved before the rebuild, so refreshList can
            // restore the row when the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                Radio254442.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (shuffle != null) {
            setPlaylistMode(shuffle, null);
        }
        if (repeat != null) {
            if (playlist != null) {
                setRepeatMode(repeat, null);
                handled = true;
            }
        }
        if (handled) {
            return true;
        }
        else if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Every pause stores the first fully visible row, the player state and the current track.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        ScrollView scrollView;
        switch (id) {
            // Runs each time the info dialog is shown. Each optional field (artist, album, year,
            // stream statistics, description) shows its heading, line and text only when
            // non-empty, and hides all three otherwise. Nothing is filled unless showingTrackInfo
            // is set and the view exists.
            case 2:
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                // set title text
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // only show artist line if artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                // only show album line if album name
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                // only show year line if year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                // only show Shoutcast line if Shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                // only show description line if description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView sv = scrollView;
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to its content height, so an immediate
                            // call could land short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
                break;
            case 3:
                // Starts the metadata fetch for pendingItem when the progress dialog is shown.
                // Live streams use StreamInfoTask2 unless their uri equals lastBadHtml, in which
                // case empty info is shown at once. Local assets are read through an asset file
                // descriptor, and other files use StreamInfoTask. Each task reports through a
                // callback object built with this activity and the item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // live stream: fetch stream metadata unless its page failed before
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.ResultCallback callback = new Radio254442StreamInfoCallback(this, item);
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                        else {
                            fetchTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoListener callback = new Radio254442TagInfoListener(this, item);
                        if (item.isAsset()) {
                            // local asset, read its metadata
                            AssetInfoTask fileInfoTask = new AssetInfoTask(callback);
                            pendingTask = fileInfoTask;
                            try {
                                String url = item.uri;
                                // Asset paths are relative to the playlist folder when one is set;
                                // for example, folder F and uri a.mp3 open F/a.mp3. This line
                                // reads playlist.folder, so a playlist must exist.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                fileInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                final AudioItem failedItem = item;
                                if (handler != null) {
                                    handler.post(new Radio254442BlankTrackInfoRunnable(this, failedItem));
                                }
                            }
                        }
                        else {
                            // remote file, fetch its metadata
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // There is no item to fetch, as after a restore without GettingTrackInfo, so
                    // the error runnable is posted.
                    if (handler != null) {
                        handler.post(new Radio254442TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the RequestCodes value passed to requestPermissions. Only one
        // permission is requested, so only the first result is read. The pending request is
        // cleared afterwards whatever the outcome, including codes handed to the superclass.
        switch (requestCode) {
            case RequestCodes.REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RequestCodes.REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RequestCodes.REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * On the way back from the stopped state, an expandable playlist is refreshed from the
     * manager's recorded status. EXPANDED expands again, SAVED loads the saved copy if it is at
     * most one day old, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio254442_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is read from the live dialog
     * and written only while the dialog shows; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with BIND_AUTO_CREATE, so binding also creates
        // AudioService if it is not running; playbackConnection then fills audioService.
        if (!serviceBound && !serviceBindRequested) {
            Intent intent;
            serviceBindRequested = true;
            intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Because each receiver is registered only while its field is null, and onStop unregisters
        // and nulls it, registrations stay paired with starts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio254442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio254442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio254442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio254442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio254442.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Updates the controls from whatever service reference is already held; playbackConnection
        // refreshes again when the bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves the playlist unless the manager is already saving or expanding. Then it cancels
        // the sync task, unbinds, unregisters the receivers, stops the progress loop and drops
        // cached views, so the next start looks them up again.
        super.onStop();
        if (playlistExpandable) {
            if (!Radio254442_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor) {
        // -1 means the swatch has no color: the bar keeps its background, but text and icons are
        // still recolored from the swatch text color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // nothing to do
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //endregion

    //region Instance methods

    private interface RequestCodes {
        /**
         * Codes 1 to 3 serve both as permission request codes and as pendingRequestCode values; 50
         * is used only for the write-settings activity result.
         */
        int REQUEST_SET_RINGTONE = 1;
        int REQUEST_SET_NOTIFICATION = 2;
        int REQUEST_SET_ALARM = 3;
        int REQUEST_WRITE_SETTINGS = 50;
    }

    /**
     * Runs once a bind from onStart or playTrack completes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is read through the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            refreshPlaybackUi();
            // A service that is paused on this playlist makes the time display blink from the
            // start.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that isSamePlaylist matches, the
            // activity adopts the service's instance and the adapter switches to it. If the
            // service has no playlist or an empty one, it receives the activity's playlist. A
            // different non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0) {
                    if (playlist.isSamePlaylist(playlist2)) {
                        playlist = playlist2;
                        audioService.playerType = 3;
                        audioService.setUseCache(useAudioCache());
                        useAudioCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(useAudioCache());
                }
                useAudioCache();
                // A requested auto-play track starts only when the service is stopped, or paused
                // on another playlist, so a playing service or one paused on this playlist keeps
                // its track. The request is used up either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, it names the cache's current file and loads this activity's cache data file; on
     * disconnect, it clears cacheBound and cacheListener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio254442_cache.dat");
            useAudioCache();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Radio254442.this.cacheBound = false;
            Radio254442.this.cacheListener = null;
            useAudioCache();
        }
    };

    /**
     * Each tick flips the time display between visible and invisible; stopBlinking stops the timer
     * and forces the display visible again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // set visibility
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // toggle blink boolean
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position, and reposts itself after 1000
     * ms only while the service is playing, so the loop ends by itself when playback stops. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            int p;
            if (seekBar != null) {
                p = audioService.getCurrentPosition();
                if (p != -1) {
                    seekBar.setProgress(p);
                    setCurrentTimeText(TimeFormatter.format(p));
                }
                else {
                    seekBar.setProgress(p);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                isTimeDisplayEnabled();
                p = audioService.getCurrentPosition();
                if (p != -1) {
                    setCurrentTimeText(TimeFormatter.format(p));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Reconciles the cache records of this playlist's items with the files on disk and with what
     * the service is playing. doInBackground reports whether any record changed, and onPostExecute
     * then redraws the list. The loops check isCancelled before each item, so the cancel in onStop
     * ends the work early.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it on a background thread.
         */
        Radio254442 radio;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                CacheItem.CacheState state;
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean useQueue = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean playing = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem playingItem = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = radio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;
                        boolean samePlayingItem = item.isSame(playingItem);
                        if (radio.audioCacheService.contains(key)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
                            // Entries marked cached lose that mark when caching is off or their
                            // file is gone.
                            if (cacheItem.cached) { // caching
                                if (!useCache
                                        || radio.audioCacheService == null
                                        || cacheItem.fileName == null
                                        || cacheItem.fileName.length() <= 0
                                        || !(new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                    // cached file is not available
                                    radio.audioCacheService.setCaching(key, false);
                                    changed = true;
                                }
                            }
                            else {
                                // DOWNLOADED entries are marked cached when caching is on and the
                                // file exists; otherwise they drop back to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (useCache
                                            && radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (exists) {
                                        radio.audioCacheService.setCaching(key, true);
                                    }
                                    else {
                                        radio.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            state = cacheItem.state;
                            // QUEUED entries start downloading when auto-download is on. PLAYING
                            // or STREAMING entries that are not the service's current item become
                            // STOPPED.
                            if (useQueue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()
                                        && !item.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!playing || !samePlayingItem) {
                                    radio.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current item is set to STREAMING or PLAYING while playing
                        // and to PAUSED while paused, whether or not it already had a cache entry.
                        if (playing && samePlayingItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    radio.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // cache service only
                    int n = radio.playlist.size();
                    // Without a playback service, only the file checks run; playback-related
                    // states stay as they are.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;
                        if (radio.audioCacheService.contains(key)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
                            if (cacheItem.cached) { // caching
                                if (!(useCache
                                        && radio.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
                                    // cached file is not available
                                    radio.audioCacheService.setCaching(key, false);
                                    changed = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (useCache
                                            && radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (exists) {
                                        radio.audioCacheService.setCaching(key, true);
                                        changed = true;
                                    }
                                    else {
                                        radio.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object args) {
            Boolean result = (Boolean) args;
            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && result.booleanValue()) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies the playlists delivered by the manager service and reacts to its error reports.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio254442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // against the new one. The service counts as playing here when it has no playlist
                // or the same one.
                boolean playingHere = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio254442_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The old playlist's repeat and shuffle modes are carried over to the new
                    // playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updatePlaylist moves the service's current track onto the new playlist
                    // before the list is redrawn, and the loaded playlist is then saved back.
                    updatePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playingHere) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    useAudioCache();
                }
            }
            else if ("net.mivorio.dev260045.app408352.Radio254442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app408352.Radio254442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingHere = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio254442_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshList();
                    if (playingHere) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    useAudioCache();
                }
                // The refresh progress ends whether or not the manager returned a playlist.
                hideRefreshProgress();
            }
            else if ("net.mivorio.dev260045.app408352.Radio254442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app408352.Radio254442.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; a missing extra returns early instead.
                    status = PlaylistStatus.valueOf(statusString);
                }
                else {
                    return;
                }
                // Only a failed expansion changes the screen, by ending the refresh progress.
                switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    default: // not an error, so ignore
                        break;
                }
            }
        }
    };

    /**
     * Registered for the success and error broadcasts of SetRingtoneService; neither branch
     * changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            useAudioCache();
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is not on this playlist, so playback of
            // another playlist does not touch these controls.
            if (!isPlayingThisPlaylist()) return;
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of an AudioService.PlaybackState constant. valueOf
                // throws on null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, shows the pause button, stops blinking and
                    // zeroes the progress display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // show play/pause button states
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // clear progress display
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped zeroes the progress and blanks the title, unless the title already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing calls refreshPlaybackUi, which restarts the one-second progress
                    // loop.
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the time display blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // update list display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, 0 when absent, and is shown
                // through TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                // An empty text becomes no_track. A real text is blanked while the service is
                // stopped and the title does not already read no_track.
                String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        // clear the text while the track is stopped
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; a null one changes nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                    return;
                }
            }
        }
    };

    //region Support methods

    // fixed feature switches of this activity
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Every caller that hands this to setUseCache passes false to the service.
     */
    private static boolean useAudioCache() {
        return false;
    }

    /**
     * True only when the service and a playlist both exist and isSamePlaylist matches; the
     * receivers, the buttons and the UI refresh depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds share text from the title, then album, artist and year in parentheses,
     * comma-separated and skipping empty parts, then the uri when it is a web uri. Without a
     * title, the bare uri is used. Example: title S, album A, no artist, year Y and web uri U give
     * S (A, Y) U, and the result is always passed through the listening_to format.
     */
    private String describeItem(AudioItem item) {

        String text = "";
        if (item != null) {
            // if item has no display name, leave text empty
            // else text begins with display name
            String displayName = item.title;
            boolean hasName = (displayName != null && displayName.length() > 0);
            if (hasName) {
                text = displayName;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // if item has album, artist or year info,
                // append the album, artist and/or year
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                // if item has a web URI, append it
                if (item.hasWebUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // if item URI is not empty, use it as displayed text
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // text now either empty or begins with display name
        return getString(R.string.listening_to, text);
    }

    /**
     * Hands newPlaylist to the service while keeping its place. If the service holds a playlist
     * that differs from this.playlist and does not match the new one by isSamePlaylist, nothing is
     * handed over. Otherwise the current index is carried over and the service's state is copied
     * before setPlaylist.
     */
    private void updatePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.equals(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // carry the current track over to the new playlist
                    int index = current.getCurrentIndex();
                    // The service's own index is kept when its item is the service's current item.
                    // Otherwise the current item is looked up in the new playlist, first as the
                    // same item and then by uri. Example: the item at index 3 is no longer
                    // current, the current item has uri U, and U sits at 5 in the new playlist, so
                    // 5 becomes current.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new playlist, such as -1, leaves its
                    // current index unchanged.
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

    /**
     * Does nothing until the time view has been found; it forces the view visible, so it does not
     * stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    //endregion

    private String ringtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name for the error toasts; any other value
        // throws IllegalArgumentException.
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
        return this.getString(resId);
    }

    /**
     * Lowercases Radio and appends _event, giving radio_event.
     */
    private static String getEventName() {
        String nameString = "Radio";
        nameString = nameString.toLowerCase();
        nameString += "_event";
        return nameString;
    }

    /**
     * Builds a playlist from resources here and stores it in the manager's static slot. It then
     * asks the manager service to expand the four resource arrays and save the result to the
     * playlist file. The refresh progress stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app408352.Radio254442.PlaylistManager.action.EXPAND",
                null, // Uri
                getApplicationContext(),
                Radio254442_PlaylistManager.class);

        // create a Playlist generator to expand the playlist array resources.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio254442/radio_playlist_408352_260045_254442";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // identifies which activity expanded or loaded this playlist.
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        // store playlist for later delivery
        Radio254442_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra(
                "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio254442_track_files);
        intent.putExtra(
                "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio254442_track_titles);
        intent.putExtra(
                "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio254442_track_descriptions);
        intent.putExtra(
                "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio254442_track_types);

        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio254442_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the row saved by savePlaybackState and acts on any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio254442);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // get previously-visible index from preferences
        SharedPreferences sh = getPreferences(Context.MODE_PRIVATE);
        if (sh != null) {
            // listIndex is read from the activity's own preferences, not from getPrefs, and is 0
            // when never saved.
            final int previousVisibleIndex = sh.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(previousVisibleIndex);
            }
        }
        // Auto-play needs both a playlist and the service; otherwise it waits for
        // onServiceConnected. It starts only when the service is stopped or paused on another
        // playlist. An AutoPlayTrack request is used up even when nothing starts, and
        // autoPlayPending is cleared only when one of the two branches ran.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playlistChanged = audioService.isPaused() && !playingThisPlaylist;
                if (audioService.isStopped() || playlistChanged) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playlistChanged = audioService.isPaused() && !playingThisPlaylist;
                if (audioService.isStopped() || playlistChanged) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
     * preferences used for listIndex.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from the activity's playlist, else from the service, else SEQUENTIAL;
     * the stored PLAYLIST_MODE preference is not read here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // initial value
        Playlist.ShuffleMode retval = null;
        // fall back to the shuffle mode of the current playlist
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            }
            // or to the shuffle mode of the audio service
            else if (audioService != null) {
                retval = audioService.getShuffleMode();
            }
            else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;
    }

    /**
     * Stores the first fully visible row as listIndex and, with a playlist, its playerState name
     * and current index. commit writes synchronously. With a playlist present, playerState must
     * not be null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // return the first row that is completely visible on screen;
            // if that row is -1 (i.e. none visible), choose the first row
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully visible, and
            // row 0 is stored instead.
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences sh = getPreferences(Context.MODE_PRIVATE);
            if (sh != null) {
                SharedPreferences.Editor editor = sh.edit();
                if (editor != null) {
                    String key = "listIndex";
                    editor.putInt(key, index);
                    // store player state in preferences
                    if (playlist != null) {
                        key = "playerState";
                        editor.putString(key, playlist.playerState.name());
                        // store current track in preferences
                        key = "currentTrack";
                        // Stored as -1 when the playlist has no current track.
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(key, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Moves the playlist cursor first, then reads the item at the same index from the adapter.
     * Nothing is sent unless that item exists and a service reference is held.
     */
    private void playTrack(int index) {
        // update playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // get item from playlist
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // send new audio playlist to AudioService
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setUseCache(false);
            // use intent to play the selected track
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
            startService(intent);
            // force refresh of track view
            trackTitleView = null;
            // Clearing trackTitleView makes refreshPlaybackUi, which sets the title only while the
            // view is null, write the new text. If the service is not bound, the play intent
            // doubles as the bind intent, and the connection refreshes the UI when it completes.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M) writing system settings needs no runtime grant, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }
    /**
     * First step of the ringtone chain when settings cannot be written. It records the request and
     * explains it in a confirm dialog; OK opens the system write-settings screen for this package,
     * and onActivityResult handles the return. The negative button, any other button or a
     * dismissal clear the pending request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        // confirm intent
        DialogInterface.OnClickListener confirmListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask the user to grant the WRITE_SETTINGS permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                                startActivityForResult(intent, RequestCodes.REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
        // explain why the permission is needed
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                confirmListener,
                cancelListener);

    }

    /**
     * Checks, in order, that external storage is mounted, that the position names an item, that
     * the item is not a live stream and, for the ringtone type only, that the device has
     * telephony. The first failure shows a toast and nothing starts. On success,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int position, int ringtoneType) {
        boolean ok = true;
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            ok = false;
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            // An out-of-range position gives the could-not-get-item toast rather than an
            // exception.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item == null) {
                ok = false;
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else if (item.type.isLiveStream()) {
                ok = false;
                Toast.makeText(
                        this,
                        getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                ok = false;
                Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            }
            if (ok) {
                // start service to set media audioItem as ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
        else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of the chain. When storage permission is already granted, the chosen type is set
     * at once and the pending request cleared. Otherwise the request stays pending while a
     * rationale dialog or the system prompt runs, and onRequestPermissionsResult finishes it.
     */
    private void requestStoragePermissionThenSet(
            int requestCode, int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button reads pendingRequestCode at tap time, when it still holds
                // the code recorded above unless something cleared it meanwhile.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // ask for external storage permission
                                        ActivityCompat.requestPermissions(
                                                Radio254442.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        };
                // explain why the permission is needed
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else {
                // ask for external storage permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        // A requestCode outside 1 to 3 sets nothing, but still clears the pending request.
        switch (requestCode) {
            case RequestCodes.REQUEST_SET_RINGTONE:
                setRingtoneFromTrack(requestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case RequestCodes.REQUEST_SET_NOTIFICATION:
                setRingtoneFromTrack(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RequestCodes.REQUEST_SET_ALARM:
                setRingtoneFromTrack(requestArg, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finds the time view lazily and skips the text when the layout has none.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state keeps the text.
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
     * Without a menu item yet, the request is recorded in refreshProgressShown and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShown = false;
        }
        else {
            refreshProgressShown = true;
        }
    }

    /**
     * Clears the deferred request even when there is no menu item to collapse.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShown = false;
    }

    /**
     * Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as telephony.
     */
    private boolean hasTelephony () {
        TelephonyManager tManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean retval = true;
        if (tManager != null
                && tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            retval = false;
        }
        return retval;
    }

    /**
     * Takes an item uri; returns false for null and for the uri stored in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Acts only when the service is on this playlist. With a current track, it sets the title if
     * the view is not cached, shows the position, and restarts the one-second progress loop while
     * playing; without one, it shows 0:00. The buttons follow isPlaying.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            int p;
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                p = audioService.getCurrentPosition();
                setCurrentTimeText(p != -1 ? TimeFormatter.format(p) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Last step of a track info fetch, also called directly with empty info. It clears the pending
     * fetch, then, on the handler's thread, removes the progress dialog, fills the dialog fields
     * from the item and the info, and shows dialog 2.
     */
    void fetchTrackInfo(AudioItem item, TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        final AudioItem successfulItem = item;
        final TrackInfo2 trackInfo = info;
        // show metadata in dialog box
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Stream statistics are used only when the info is neither null nor the
                    // TrackInfo2.empty() instance. A non-empty song title is appended to the item
                    // title after two line separators; for example, title R and song title S give
                    // R, a blank line, then S.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String crlf = System.getProperty("line.separator");
                        trackInfoTitle = successfulItem.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += crlf + crlf + trackInfo.getSongTitle();
                        }
                        // An online or offline line, chosen by whether status is non-zero, is
                        // followed by lines for current and unique listeners, peak, maximum and
                        // bitrate, joined by the platform line separator.
                        String format = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackInfoShoutcast =
                                format
                                + crlf
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + crlf
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + crlf
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + crlf
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = successfulItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides those rows; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = successfulItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(successfulItem.uri);
                }
            });
        }
    }

    /**
     * Pause is shown and play hidden only while the service is playing this playlist; in every
     * other case the reverse. The stop button is left alone.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingHere = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingHere) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingHere) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast, so rapid messages replace its text instead of queueing; null or empty
     * messages are skipped.
     */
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
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, and saves its name as PLAYLIST_MODE. A null or empty message, as from the
     * options menu, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
        // set playlist mode in current playlist
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        // set playlist mode in audio service
        if (audioService != null) {
            Playlist apl = audioService.getPlaylist();
            if (apl != null) {
                apl.shuffleMode = newMode;
            }
        }
        // update default preference
        SharedPreferences sh = getPrefs();
        if (sh != null) {
            SharedPreferences.Editor editor = sh.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                editor.putString(key, newMode.name());
                editor.commit();
            }
        }
        // possibly show toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern for repeat: the service gets the mode through setRepeatMode, the activity's
     * playlist field is set directly, and the name is saved as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        // set repeat mode in audio service
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        // set repeat mode in current playlist
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // update default preference
        SharedPreferences sh = getPrefs();
        if (sh != null) {
            SharedPreferences.Editor editor = sh.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                editor.putString(key, newMode.name());
                editor.commit();
            }
        }
        // possibly show toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * With -1, the text color comes from the toolbar theme when its attribute resolves; otherwise
     * the previous textColor stays. Any other value is used as given. Play, pause and stop are
     * tinted with textColor, and the title and time text are colored with it.
     */
    private void applyToolbarColor(int backColor) {
        if (backColor == -1) {
            int theme = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                backColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                textColor = backColor;
            }
        }
        else {
            textColor = backColor;
        }
        iconColor = textColor;
        int theme = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(textColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(textColor);
        btn = (ImageView) findViewById(R.id.stop);
        if (btn != null) btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than
     * maxAgeMillis. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app408352.Radio254442.PlaylistManager.action.LOAD",
                null, // Uri
                this,
                Radio254442_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio254442_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The activity's playlist is put in the manager's static slot before the SAVE intent is sent,
     * so the slot already holds this playlist when the service receives SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app408352.Radio254442.PlaylistManager.action.SAVE",
                null, // Uri
                this,
                Radio254442_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio254442_playlist.json");
        // save current playlist
        Radio254442_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //endregion

}
