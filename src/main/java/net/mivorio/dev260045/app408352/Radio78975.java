/*
 * Runs a radio-style playlist screen. The list is built from resource arrays, or loaded and
 * expanded by a playlist manager service, and shown in a RecyclerView whose rows and control
 * buttons send play, pause, stop, next and previous intents to a bound audio service. The service
 * reports back through local broadcasts. Inner receivers turn those into title text, time text,
 * play or pause button visibility and a blinking time display. The binding and all receivers exist
 * only between onStart and onStop. Context-menu actions run ringtone-style requests through a
 * write-settings step and then a storage-permission step, and fetch track info in background tasks
 * that feed a progress dialog and then an info dialog.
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
 * Listens for clicks on the control buttons, and for item clicks and context-menu creation on the
 * PlaylistAdapter rows that refreshList builds. The adapter is given this activity for all three
 * listener roles.
 */
public class Radio78975 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Registered in onStart on the local broadcast manager for five service actions, and
     * unregistered in onStop. Every broadcast is dropped unless this activity's playlist matches
     * the list the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /* This class handles messages from the audio playback service */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This check stops broadcasts about another screen's playlist from rewriting this
            // screen's title, time and buttons, because one audio service can serve several
            // playlists.
            if (!isPlaylistActive()) return;

            // The state arrives as an enum name in a string. PlaybackState.valueOf throws
            // IllegalArgumentException for a name that is not a constant and NullPointerException
            // when the extra is missing, so the sender must always fill it in.
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // the blink with the time visible, and rewinds both the seek bar and the time
                    // text to zero before the new track reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        restartBlink(Radio78975.this);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped clears the title only when it holds real text. A null title, or one
                    // already showing the no-track string, is left alone.
                    case Stopped:
                        resetSeekBar(Radio78975.this);
                        updatePlayPauseButtons(false);
                        restartBlink(Radio78975.this);
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the time text and reschedules the once-a-second progress
                    // updater through updatePlaybackUi. The blink is then stopped and the time
                    // text made visible.
                    case Playing:
                        isCachedNone();
                        isCachedTrue();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        restartBlink(Radio78975.this);
                        break;
                    // Paused calls stopBlink, which starts the blink timer, so the time text
                    // flashes while playback is paused. That continues until a later state calls
                    // restartBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlink(Radio78975.this);
                        break;
                    default:
                        break;
                }
                // After any state change the whole adapter is redrawn, so that each row can show
                // the service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(formatTime(pos));
                } else {
                    isCachedTrue();
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(pos));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isBlinkAllowed();
                String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                String currentText;
                if (text == null || text.length() == 0) {
                    currentText = getString(R.string.no_track);
                } else {
                    currentText = text;
                    if (audioService != null && audioService.playbackState() == AudioService.PlaybackState.Stopped) {
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            currentText = "";
                        }
                    }
                }
                setTrackTitle(currentText);
            } else if (!"net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /* This class handles messages from the SetRingtone service */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Both the LOADED and EXPANDED actions adopt the list held by the manager's static getter.
     * They keep the current repeat mode and the saved shuffle mode, and push the list to the
     * service when the service was following this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /* This class handles messages from the Playlist Manager service */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app408352.Radio78975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is evaluated before the list is replaced. The service counts as following
                // this screen when it has no list yet or its list matches the one about to be
                // replaced, and only then is it handed the new list below.
                boolean isCurrentPlaylist = (audioService != null &&
                        (audioService.playlist() == null ||
                        audioService.playlist().matches(playlist)));
                // Repeat is kept from the current list, while shuffle comes from getPlaylistMode.
                // A loaded list therefore never keeps the repeat mode it was saved with.
                Playlist.RepeatMode savedRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                // The loaded list travels through a static field on the manager, not through the
                // intent. A null result means there is nothing to adopt, so the broadcast changes
                // nothing.
                Playlist loaded = Radio78975_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // At this point the new list is already in the field. Inside applyPlaylist the
                    // service's list is therefore compared with the new list, not with the one it
                    // replaced.
                    applyPlaylist(Radio78975.this, playlist);
                    refreshList();
                    // Only the LOADED path saves straight back to the file. The EXPANDED path
                    // needs no save here because refreshPlaylist asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachedNone();
                    isCachedTrue();
                    updatePlaybackUi();
                    // Same rule as the Paused broadcast: when the service is paused on this list,
                    // the time text starts blinking right after the list is adopted.
                    if (audioService != null && isPlaylistActive()
                            && audioService.playbackState() == AudioService.PlaybackState.Paused) {
                        stopBlink(Radio78975.this);
                    }
                    isCacheSyncEnabled();
                }
            } else if ("net.mivorio.dev260045.app408352.Radio78975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("net.mivorio.dev260045.app408352.Radio78975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (audioService != null &&
                        (audioService.playlist() == null ||
                        audioService.playlist().matches(playlist)));
                Playlist.RepeatMode savedRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist loaded = Radio78975_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    applyPlaylist(Radio78975.this, playlist);
                    refreshList();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSyncEnabled();
                }
                // The refresh progress collapses whether or not a playlist came back from the
                // expansion.
                hideRefreshProgress();
            } else if (!"net.mivorio.dev260045.app408352.Radio78975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app408352.Radio78975.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /* This class handles messages from the cache service. */
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Walks the playlist off the UI thread and matches each downloaded item's cache record against
     * the file on disk and against the service's current item. It returns Boolean true when any
     * record changed. The activity field must be set before execute, because it is read without a
     * null check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio78975 activity;

        @Override
        protected final Object doInBackground(Object[] arr) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            // The task needs both a playlist and a bound cache service. Without either it returns
            // false and nothing is redrawn.
            if (currentPlaylist != null && activity.cacheService != null) {
                // isCacheEnabled decides whether a cached file can count as present at all.
                // isDownloadAllowed decides whether queued items are started below.
                boolean allowWifi = CacheSettings.isCacheEnabled();
                boolean allowCellular = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item is used only when the service holds this
                    // playlist. Otherwise AudioItem.empty() is compared against each row instead.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.playlist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.currentItem() : AudioItem.empty();
                    int totalCount = activity.playlist.size();
                    // isCancelled is checked on every item so that the cancel issued in onStop
                    // ends the walk early instead of finishing the whole list.
                    for (int k = 0; k < totalCount && !isCancelled(); ++k) {
                        AudioItem item = activity.playlist.itemAt(k);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            // Only items the cache service reports as downloaded have their
                            // records checked.
                            if (activity.cacheService.isDownloaded(uri)) {
                                // If the file flag is set, verify the file is actually there
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged cached loses the flag when its file is gone or
                                // the cache is off. For example, with caching disabled, fileOk is
                                // false for every item, so every flagged item is cleared.
                                if (cacheItem.cached) {
                                    boolean fileOk = allowWifi && Radio78975.isCached(activity, cacheItem.fileName);
                                    if (!fileOk) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOk = allowWifi && Radio78975.isCached(activity, cacheItem.fileName);
                                    if (fileOk) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote items that are not live streams start downloading
                                // only when downloads are allowed. Records still marked PLAYING or
                                // STREAMING that are no longer the service's current item on this
                                // list drop to STOPPED.
                                if (allowCellular && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // This runs for every row, downloaded or not. The service's current
                            // item on this list is marked STREAMING or PLAYING from the service's
                            // live state, or PAUSED when paused, so its row shows real-time
                            // playback.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int totalCount = activity.playlist.size();
                    for (int k = 0; k < totalCount && !isCancelled(); ++k) {
                        AudioItem item = activity.playlist.itemAt(k);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileOk = allowWifi && Radio78975.isCached(activity, cacheItem.fileName);
                                    if (!fileOk) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOk = allowWifi && Radio78975.isCached(activity, cacheItem.fileName);
                                    if (fileOk) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed because the raw AsyncTask passes Object to onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The list is redrawn only when a record changed, the task was not cancelled and the
            // list view still exists.
            Boolean updated = (Boolean)obj;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static, so it is shared by every instance of this activity. isParentReachable asks it about
     * the "material" key.
     */
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    static private boolean enabled = true;

    // These preferences are shared between collapsing toolbar and non-collapsing toolbar activities
    static private final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    static private final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Builds the share and now-playing line. An untitled item shows only its uri. A titled item
     * shows the title, then any artist, album and year in parentheses, then the uri when hasUrl is
     * true. For example, title "Song", artist "A", no album and year "1999" gives "Song (A,
     * 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            // Item titles can be superseded by the uri for streams when there is no data
            String item_title = item.title;
            if (item_title == null ||
                    item_title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            } else {
                title = item_title;
                String performer = "";
                String artist = item.artist;
                boolean has_artist = (artist != null && artist.length() > 0);
                if (has_artist) {
                    performer = artist;
                }
                String album = item.album;
                boolean has_album = (album != null && album.length() > 0);
                String albumInfo = "";
                if (has_album) {
                    albumInfo = album;
                }
                String year = item.year;
                boolean has_year = (year != null && year.length() > 0);
                String yearInfo = "";
                if (has_year) {
                    yearInfo = year;
                }
                if (has_artist || has_album || has_year) {
                    // Build formatted extra data string
                    String dataText = title + " (";
                    if (has_artist) {
                        dataText += performer;
                        if (has_album) {
                            dataText += ", " +albumInfo;
                        }
                        if (has_year) {
                            dataText += ", " + yearInfo;
                        }
                    } else if (has_album) {
                        dataText += albumInfo;
                        if (has_year) {
                            dataText += ", " + yearInfo;
                        }
                    } else if (has_year) {
                        dataText += yearInfo;
                    }
                    dataText += ")";
                    title = dataText;
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        // The result always goes through the listening_to format, so a null item still yields that
        // format applied to an empty title.
        String result = getString(R.string.listening_to, title);
        return result;
    }

    /*========================== Attributes and Properties ===================*/
    private int toolbarColor;

    /*========================== Event Handlers ==============================*/

    @Override
    public final void onItemClick(int pos) {
        // A negative position, such as RecyclerView.NO_POSITION which is -1, is ignored. Any other
        // row starts playing at once through playTrack.
        if (pos < 0) return;

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.itemAt(pos);
            if (item != null) {
                // Use the track title as the menu header, if we have one
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry also needs a device with telephony, as reported by hasPhone. The
            // other sound entries depend only on their capability flags.
            if (canSetRingtone && hasPhone()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            // Hide following items if they are not supported....

            if (canSetNotification) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78975_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Custom string abstraction for specifying parent activities.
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
        // The reachability of the parent screen is decided by the shared static checker under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main holds the music_controls ViewStub that onCreate inflates with the
        // radio_controls layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int defaultIconColor) {
        // A primary color of -1 means no swatch color, so the controls bar keeps its background.
        // The icons are still recolored, and applyToolbarColors reads a default icon color of -1
        // from the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(defaultIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // This is the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. When the grant came through and a request is still
        // pending, the chain continues to the storage permission with the saved request code and
        // row. Otherwise the pending request is dropped.
        if (requestCode == ENABLE_WRITE_SETTINGS_PERM_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Permission was granted. Request the WRITE_EXTERNAL_STORAGE
                // permission, which the actual save operation requires.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // The user may have canceled the operation
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service before sending the play intent, so the
            // broadcasts that follow pass isPlaylistActive. The track index is the playlist's
            // current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.currentIndex();
                    }
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio78975.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio78975.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode playerMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (playerMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built. An id of -1 belongs to a
        // menu entry that is not a row action, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the row's item in pendingItem and opens the progress dialog.
        // onPrepareDialog for that dialog reads pendingItem and starts the actual fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.itemAt(position);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingItem = audioItem;
                    Radio78975.this.showDialog(Radio78975.TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            // When write-settings access is already granted, which canWriteSettings always reports
            // before API 23, the flow goes straight to the storage permission. Otherwise the user
            // is first sent to the write-settings screen, and onActivityResult resumes the flow.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(Radio78975.RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(Radio78975.RINGTONE_REQUEST_CODE, position);
                    }
                }
                return true;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(Radio78975.NOTIFICATION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(Radio78975.NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                return true;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(Radio78975.ALARM_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(Radio78975.ALARM_REQUEST_CODE, position);
                    }
                }
                return true;
            case 4:
                // Shares one row's text as text/plain through ACTION_SEND. The default listening
                // message with the app name is used when the built text is empty.
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            String shareText = nowPlayingText;
                            if (shareText.length() == 0) {
                                // No selected item playing - use default message:
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, iconResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Radio78975.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio78975.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                // Download the item, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // Every PendingIntent gets a fresh request code from IdGenerator, so
                        // separate downloads never resolve to one shared PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio78975_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                        }
                        // A second PendingIntent is nested in the play intent to load the saved
                        // playlist file through the manager service.
                        Intent loadIntent = Radio78975_PlaylistManager.loadIntent(this, "Radio78975_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // When no PendingIntent is obtained, an error toast is shown and no
                        // download is queued.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // Download the item without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            // Cancel works only through a bound cache service. Without one the entry does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 both simply play the row.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and Stop from a row act only when the row is the service's current item on
                // this playlist. setLoadPending(false) is called before the intent is sent.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.playlist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setLoadPending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.playlist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setLoadPending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                // Resets the playback position. For the service's current row the service position
                // and the cached progress are both reset, and for any other row only the cached
                // progress is reset. The list is redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.playlist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setLoadPending(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78975_activity_title);

        // Inflate the playback controls from their stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // Using View.NO_ID makes the inflated controls keep the ids from radio_controls, so
            // the findViewById calls below find the play, pause and stop buttons.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set listeners for each of the playback buttons. Note that we must do
        // this after the stub has been inflated.
        if (playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null){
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

        // The recycler view is used without a null check here and in the handlers, so audio_main
        // must contain a view with the id recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if changes in content do not change the layout size
        // of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value of -1 marks the app-name resource as unresolved. The resolved id is used to put
        // the app name into the default share text.
        if (iconResId == -1) {
            iconResId = AppInfo.getAppNameResId(this);
        }

        // Set to true if restoring a track info dialog
        boolean restoringData;
        // Restores the dialog fields and the title. A non-null pendingItem means a track-info
        // fetch was in progress, so it also counts as restoring data, as an open dialog does.
        if (savedInstanceState != null) {
            restoringData = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringData;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringData = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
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
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringData = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when absent. refreshList or onServiceConnected plays it once,
            // whichever finds both a playlist and a service first, and then resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // Unless the manager loads or expands, a playlist backed by resources is loaded from its
        // saved file. Otherwise one is built here straight from the resource arrays.
        if (!Radio78975_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResources(
                    this,
                    R.array.Radio78975_track_types,
                    R.array.Radio78975_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // A track-info dialog that is showing or being restored passes an age of 0.
                // Otherwise the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, sent to the manager
                // as MAX_AGE_MILLISECS.
                if (showingTrackInfo || restoringData) {
                    maxAge = 0;
                } else {
                    maxAge = 24 * 60 * 60 * 1000; // 1 day in milliseconds
                }
                loadPlaylist(maxAge);
            } else {
                // Generate the list from the playlist resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio78975/radio_playlist_408352_260045_78975";
                expander = expander.withResources(
                        this,
                        R.array.Radio78975_track_files,
                        R.array.Radio78975_track_titles,
                        R.array.Radio78975_track_descriptions,
                        R.array.Radio78975_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerName = Radio78975.this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is loading, a fresh launch works out the expandable and refresh
            // flags again, and a restored launch keeps the flags it saved. An expansion in
            // progress shows its refresh progress at once.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.hasResources(
                        this,
                        R.array.Radio78975_track_types,
                        R.array.Radio78975_track_files);
            }
            if (Radio78975_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Ensures audio tracks are handled by the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        if (windowMgr != null) {
            Display display = windowMgr.getDefaultDisplay();
            if (display != null) {
                // The rotation at creation time is stored in the rotation field.
                rotation = display.getRotation();
            }
        }

        // -1 makes applyToolbarColors take the icon color from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The progress dialog is indeterminate. Cancelling it while a fetch runs cancels the
            // task, drops the pending item and removes the dialog, so the next showDialog creates
            // it anew.
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog dialog = new ProgressDialog(Radio78975.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(Radio78975.TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            case TRACK_INFO_DIALOG:
                // Inflate the dialog from its layout, and save its layout so we can get
                // contained widgets and fill in the data at display time.
                trackInfoView = LayoutInflater.from(Radio78975.this).inflate(R.layout.audio_track_info, null);
                // Build and return a dialog to show it in
                return new android.support.v7.app.AlertDialog.Builder(Radio78975.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Both OK and cancel clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the scroll position and a later
                                // restore does not count as an open dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item always appears as an icon in the action bar.
        // Otherwise it is removed from the menu.
        if (showShareAction) {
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

        // The refresh item stays only when the list can be refreshed from resources. An expansion
        // that started before the menu existed set refreshProgressPending, and its progress view
        // is expanded now that the item is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                updateRefreshAction();
            }
        }
        else {
            // There is no playlist resource to refresh from
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean menuEnabled = false;
        return super.onCreateOptionsMenu(inflater, menu, menuEnabled);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel background tasks
        if (metadataTask != null) {
            // Cancelling the fetch here means no task continues toward showing a dialog on a
            // destroyed activity.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Break retained activity references with services/runnables
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state whenever the screen leaves the foreground.
        // retainingConfig is set only while a configuration change retains state, and it is
        // cleared here.
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        // The info dialog is filled again on every show. Each optional field, namely artist,
        // album, year, the status block and the description, has its heading, rule line and text
        // set to GONE when it is empty, so missing fields leave no gaps.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // A missing title shows the track_has_no_title string instead of a blank
                        // line.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    boolean hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (hasArtist) {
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
                    boolean hasAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (hasAlbum) {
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
                    boolean hasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (hasYear) {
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
                    boolean hasShout = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (hasShout) {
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

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    boolean hasDesc = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (hasDesc) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position of the dialog
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so that it runs after the dialog has been
                                // laid out. A scroll done before layout has no content height to
                                // move through.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // The fetch is chosen by item type. A live stream uses StreamInfoTask2, unless its uri
            // is the one last recorded in lastBadHtml, in which case empty info is shown at once.
            // An asset uses AssetInfoTask, and anything else uses StreamInfoTask.
            final AudioItem pending = pendingItem;
            if (pending != null) {
                if (pending.source.isLive()) {
                    // Only query the stream again if it did not last return bad html
                    if (isNewBadHtml(pending.uri)) {
                        pendingItem = pending;
                        StreamInfoTask2.ResultCallback callback = new Radio78975StreamInfoCallback(this, pending);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{pending.uri});
                        return;
                    }
                    showTrackInfo(pending, TrackInfo2.empty());
                    return;
                }
                pendingItem = pending;

                // Set up the track info callback.
                TrackInfoListener callback = new Radio78975TagInfoListener(this, pending);
                if (pending.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;
                    try {
                        String fileName = pending.uri;
                        String folderName = playlist != null ? playlist.audioFolder : null;
                        // The asset path is folder + "/" + uri when the playlist has a non-empty
                        // audio folder. For example, folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3", and an empty or null folder gives "a.mp3".
                        String pathName = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio78975BlankTrackInfoRunnable(this, pending));
                        }
                    }
                    return;
                }
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                metadataTask = streamTask;
                streamTask.execute(new String[]{pending.uri});
                return;
            }
            // No item to process
            if (handler != null) {
                handler.post(new Radio78975TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Flag for skipping default handling of not handled
        boolean handled = true;

        if (item.getItemId() == R.id.goto_current_track) {
            Toast.makeText(Radio78975.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (item.getItemId() == R.id.refresh) {
            // Preferences are saved before the expansion so that the scroll position survives the
            // list being replaced.
            savePreferences();
            refreshPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (item.getItemId() == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (item.getItemId() == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (item.getItemId() == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (item.getItemId() == R.id.share) {
            String currentText = "";
            // Share prefers the service's now-playing text whenever the service has a track, even
            // one from another screen, and appends the uri when hasUrl is true. Without a service
            // track it builds the text from this playlist's current item, and an index of -1
            // leaves it empty.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    currentText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.currentItem();
                if (currentItem != null) {
                    if (currentItem.hasUrl()) {
                        if (currentText.length() > 0) {
                            currentText += " ";
                        }
                        currentText += currentItem.uri;
                    }
                }
            } else {
                if (playlist != null) {
                    int index = playlist.currentIndex();
                    if (index != -1) {
                        currentText = buildNowPlayingText(playlist.currentItem());
                    }
                }
            }
            String shareText = currentText;
            if (shareText.length() == 0) {
                // No selected item playing - use default message:
                shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, iconResId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
        } else if (item.getItemId() == R.id.shuffle_mode_off) {
            // Both shuffle items leave handled false, so the superclass also receives them after
            // the mode is saved.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (item.getItemId() == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (item.getItemId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else {
            handled = false;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, go ahead with the operation
                    final int pos = pendingItemIndex;
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_REQUEST_CODE: {
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted. Go ahead with the operation
                    final int pos = pendingItemIndex;
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_REQUEST_CODE: {
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted. Go ahead with the operation
                    final int pos = pendingItemIndex;
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset so we don't continue trying to complete the request later
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only resource-backed lists react on restart. An EXPANDED manager status sends the expand
        // request again, SAVED reloads with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.restart();
            PlaylistStatus status = Radio78975_PlaylistManager.getStatus(this);
            // If the playlist is already expanded, the expand request must be sent again
            // to reinstate the current playlist.
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 1 day in milliseconds
                loadPlaylist(maxAge);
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
        // Set while a configuration change retains state, and cleared again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        if (pendingItem != null) {
            // The item is parcelled so that onCreate can see the fetch was in progress and count
            // the launch as restoring data.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save dialog fields
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saved so that onCreate can put the same title back through setTrackTitle.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bindService call between asking for the binding and
        // onServiceConnected. onStop clears both flags so that the next start binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent;
            intent = new Intent(
                    "net.mivorio.dev260045.app408352.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field to null, so each start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter audioActionFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            audioActionFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioActionFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            audioActionFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            audioActionFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            audioActionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioActionFilter);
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
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78975.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app408352.Radio78975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app408352.Radio78975.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app408352.Radio78975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app408352.Radio78975.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // This updates the screen only when a service reference is already held and plays this
        // list. The full refresh after binding happens in onServiceConnected.
        updatePlaybackUi();
    }

    private void applyToolbarColors(int defaultIconColor) {
        // -1 means no color was given, so the color is read from the toolbar_theme attribute. When
        // that attribute is missing, iconColor keeps its earlier value, which starts as
        // 0xDFFFFFFF.
        if (defaultIconColor == -1) {
            int iconThemeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (iconThemeResId != 0) {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, iconThemeResId));
                iconColor = defaultIconColor;
            }
        } else {
            iconColor = defaultIconColor;
        }

        // Compute the best accent color for the current background
        accentColor = iconColor;
        int iconThemeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (iconThemeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.wrapContext(this, iconThemeResId), iconColor);
        }

        // Set the compact controls widget colors
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(iconColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Write-settings access became a separate grant at API 23, Marshmallow. Earlier releases
        // have no such check, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasPhone() {
        boolean hasPhone = false;
        // PHONE_TYPE_NONE means no telephony radio. When the TelephonyManager is missing, the
        // device is treated as having a phone.
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            hasPhone = (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * True only for a non-null uri that differs from the last uri stored in lastBadHtml. A null
     * uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        boolean isNewBadHtml = false;
        if (uri != null) {
            isNewBadHtml = !uri.equals(lastBadHtml);
        }
        return isNewBadHtml;
    }

    /**
     * True only when a cache service is bound, the path is non-empty and a file exists at the path
     * the service maps it to.
     */
    static boolean isCached(Radio78975 activity, String path) {
        boolean isCached = false;
        if (activity.cacheService != null && path != null && path.length() > 0) {
            isCached = new File(activity.cacheService.getCachePath(path)).exists();
        }
        return isCached;
    }

    // Fixed feature flags of this activity
    static boolean isCachedNone() {
        return false;
    }

    static boolean isCachedTrue() {
        return true;
    }

    static boolean isBlinkAllowed() {
        return true;
    }

    static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Compare the active playlist with our current playlist to determine if we
     * are the audio source for the service.
     */
    private boolean isPlaylistActive() {
        boolean active = (audioService != null && playlist != null && playlist.matches(audioService.playlist()));
        return active;
    }

    /**
     * -1 in both fields means no permission flow is pending. The request methods set them, and
     * every deny, cancel, grant or completed action sets them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * This code is distinct from the ringtone, notification and alarm codes 1, 2 and 3, so
     * onActivityResult can tell the write-settings return apart.
     */
    final static private int ENABLE_WRITE_SETTINGS_PERM_REQUEST_CODE = 50;

    private void requestStoragePermission(int requestCode, int index) {
        // The request is stored first, because the rationale dialog and the asynchronous
        // permission result both read it back from these fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We don't have the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Try again now.
                                ActivityCompat.requestPermissions(Radio78975.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                // Cancel the operation if the user cancels the dialog
                DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                // Explain why we need the permission.
                String message =  getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancellistener);
            } else {
                // No need to provide a rationale.
                ActivityCompat.requestPermissions(Radio78975.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We already have the needed permission, so just do the operation
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    // The following is used for storing track title when service is paused for any reason.
    private String statusText;

    private void setTrackTitle(String text) {
        // The text is recorded even when the view is not found, so it is still saved and restored
        // across recreation.
        statusText = text;
        // The view is looked up lazily and cached. onStop and playTrack set the cache to null, and
        // the next call looks the view up again.
        if (titleView == null){
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void updatePlaybackUi() {
        // Nothing changes unless the service plays this list. The title is written only when the
        // title view has not yet been looked up.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String time = "0:00";
                // A position of -1 means the service has none, so "0:00" is shown.
                if (pos != -1) {
                    time = formatTime(pos);
                }
                setTimeText(time);
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // The pending updater is removed before a new one is posted, so at most
                        // one updater waits on the time view.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Holds the info dialog's vertical scroll offset. It is saved while the dialog is open,
     * restored in onCreate, applied in onPrepareDialog and set to 0 for each new result.
     */
    int trackInfoScrollY;

    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String description = "";

        // With null info or the shared empty instance, compared by identity, only the item title
        // is shown. Otherwise the title gets the info description after two line separators, and a
        // five-line status block of online state, listeners, peak, maximum and bitrate goes into
        // trackInfoShoutcast.
        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
        } else {
            String newline = System.getProperty("line.separator");
            if (trackInfo.description().length() > 0) {
                trackInfoTitle = item.title + newline + newline + trackInfo.description();
            } else {
                trackInfoTitle = item.title;
            }
            description = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            description += newline;
            description += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            description += newline;
            description += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            description += newline;
            description += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            description += newline;
            description += getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }

        trackInfoShoutcast = description;
        // Artist, album and year are set to empty strings, so onPrepareDialog hides their rows for
        // this kind of info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The task and pending item are cleared right away, so a restart after this point does not
        // start the fetch again.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler, which was created when the activity was
            // constructed. The progress dialog is removed, the fields are filled, the scroll
            // offset is reset and the info dialog is shown.
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            };
            handler.post(action);
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause shows only when it is requested and the service plays this list. Otherwise Play
        // shows. Exactly one of the two is visible whenever both buttons are found.
        boolean showPausePlaying = (showPause && isPlaylistActive());

        // Set the play button
        if (playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPausePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Set the pause button
        if (pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPausePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener and are told apart by the which argument. Dismissing
        // the dialog with back or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(Radio78975.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to the local list, to the service's list and to the PLAYLIST_MODE
        // preference, which getPlaylistMode reads first. commit writes synchronously.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.playlist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        // A null or empty message makes no toast. The menu items pass null so they switch
        // silently.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the local list and the REPEAT_MODE preference all get the new mode. The
        // toast follows the same rule as for shuffle.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio78975.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String ringtoneTypeName(int type) {
        int idResId = -1;
        // Maps the three RingtoneManager types to display strings. Any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                idResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                idResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                idResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(idResId);
    }

    private void setRingtone(int pos, int type) {
        // The copy needs external storage in the "mounted" state, a valid row, an item that is not
        // a live stream, and a phone when the type is TYPE_RINGTONE. Each failed check shows its
        // own toast instead.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.itemAt(pos);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // Can't copy a live stream to a ringtone.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start a service to set the ringtone (prevents abort if activity is destroyed while copying the file)
                        Intent ringtoneIntent = new Intent(Radio78975.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        ringtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String cantSetTypeText = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this,
                    cantSetTypeText, Toast.LENGTH_LONG).show();
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Stores the request before the prompt, because onActivityResult continues it from these
        // fields after the settings screen returns.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        String promptText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // OK opens the system write-settings screen for this package with result code
                    // 50. Cancel, or dismissing the dialog, drops the pending request.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                        startActivityForResult(intent, ENABLE_WRITE_SETTINGS_PERM_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(promptText, listener, cancelListener);
    }

    private void setTimeText(String text) {
        // The time view is looked up lazily and cached. onStop keeps it but removes the updater
        // from it.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    static void resetSeekBar(Radio78975 activity) {
        // Static, taking the activity explicitly. The seek bar is looked up lazily, and the time
        // text is reset even when no seek bar exists.
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setTimeText("0:00");
    }

    private void savePlaylist() {
        // Tell the service to save the current playlist
        Intent saveIntent = new Intent(
                "net.mivorio.dev260045.app408352.Radio78975.PlaylistManager.action.SAVE",
                null,
                this,
                Radio78975_PlaylistManager.class);
        // The same file name is used for load, save and expand, so they all work on one saved
        // playlist.
        saveIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78975_playlist.json");
        // The list goes to the manager through its static setter before the SAVE intent starts the
        // service, which saves that static list.
        Radio78975_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    static String formatTime(int timeMilliSecs) {
        // Takes a millisecond count, the unit used by the service position and by the seek bar
        // progress.
        return TimeFormatter.format(timeMilliSecs);
    }

    static void applyPlaylist(Radio78975 activity, Playlist newPlaylist) {
        // Hands the new list to the service. When the service already holds a different list, that
        // list must match the new one, or the service is left untouched. The index is then synced
        // to the service's actual current item.
        if (activity.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = activity.audioService.playlist();
            if (servicePlaylist != null) {
                // Don't update if we are changing to a new playlist
                if (!servicePlaylist.equals(activity.playlist)) {
                    // Leave the service alone if the new playlist differs
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when its item at that index is the
                    // service's current item. Otherwise the new list is searched by item, then by
                    // uri. For example, a current item found at index 2 of the new list sets index
                    // 2.
                    int trackIndex = servicePlaylist.currentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.itemAt(trackIndex), activity.audioService.currentItem())) {
                        AudioItem currentItem = activity.audioService.currentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Set the new list to reflect the current state.
                newPlaylist.playerState = activity.audioService.playbackState();
            }

            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * Saves an expandable playlist unless saving or expanding, cancels the cache task, unbinds,
     * and unregisters every receiver. Receivers are registered only between onStart and onStop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager reports busy, so it does not overlap a load or
        // expansion that is running.
        if (playlistExpandable && !Radio78975_PlaylistManager.isBusy(this)) {
            // Save the current state when leaving so we don't have to rebuild the list
            // when returning.
            savePlaylist();
        }

        if (syncTask != null) {
            // Cancelling the sync task makes its loop stop at the next item, and its onPostExecute
            // does not redraw.
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // bindRequested is cleared along with serviceBound, so the next onStart binds again.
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

        if (blinkHelper != null) {
            // The blink is stopped and the time text forced visible, so it is not left hidden
            // halfway through a blink. The progress updater is removed from both views it may be
            // posted on.
            blinkHelper.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The cached views are dropped, and the lazy lookups find them again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    private SharedPreferences getActivityPrefs() {
        // A fixed, named preferences file, unlike getPreferences, which is private to this one
        // activity. The shuffle and repeat modes are stored here.
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an
        // expansion from resources.
        Intent intent = new Intent(
                "net.mivorio.dev260045.app408352.Radio78975.PlaylistManager.action.LOAD",
                null,
                this,
                Radio78975_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78975_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Resolved in order: the saved preference, then the local list's mode, then the service's
        // mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
        // throw.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getActivityPrefs();
        String savedMode = (prefs != null) ? prefs.getString(PREF_SHUFFLE_MODE, null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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

    private void savePreferences() {
        if (layoutManager != null) {
            // The first fully visible row is saved as listIndex, or 0 when no row is fully
            // visible, so refreshList can scroll back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's state name and current index are stored beside the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateRefreshAction() {
        // When the menu item does not exist yet, the request is remembered so that
        // onCreateOptionsMenu can expand the progress view once the item exists.
        boolean pending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        refreshProgressPending = pending;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressPending = false;
    }

    private void refreshPlaylist() {
        // The application context targets the service, so the request does not depend on this
        // activity instance. The manager gets a seed list with the saved shuffle mode and repeat
        // OFF through its static setter, plus the four resource array ids, and saves after
        // expanding.
        Intent intent = new Intent(
                "net.mivorio.dev260045.app408352.Radio78975.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio78975_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio78975/radio_playlist_408352_260045_78975";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerName = Radio78975.this.getClass().getName();
        Radio78975_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78975_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78975_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78975_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78975_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78975_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress shows until PLAYLIST_EXPANDED or an expansion error collapses it.
        updateRefreshAction();
    }

    static void stopBlink(Radio78975 activity) {
        // Starts the blink timer, which toggles the time text's visibility while playback is
        // paused.
        if (activity.blinkHelper != null) {
            activity.blinkHelper.start();
        }
    }

    /**
     * The time view is made visible after stopping because the blink may have stopped while it was
     * hidden.
     */
    static void restartBlink(Radio78975 activity) {
        // Needs both the timer and the time view. The blink is stopped first and the text then
        // forced visible, because it may have been hidden at that moment.
        if (activity.blinkHelper != null && activity.timeView != null) {
            activity.blinkHelper.stop();
            activity.timeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter is created once with this activity as its three listeners. Later calls only
        // swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio78975);
            recyclerView.setAdapter(adapter);
        } else {
            // Refresh list contents with latest data
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved as listIndex, or to 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play the requested track if the service is idle or paused on another playlist
                boolean isCurrentPlaylist = playlist.matches(audioService.playlist());
                // Playback is only taken over when the service is stopped, or paused on another
                // playlist. It never interrupts this playlist while paused.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it played, so later refreshes
                // never replay it.
                autoPlayTrack = -1;
            } else {
                // Without a requested track, playback starts from row 0 only when
                // startPlaybackPending is set, under the same takeover rule.
                if (!startPlaybackPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.matches(audioService.playlist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The index is set locally first, so the adapter and the service see the chosen row
            // even when no playback can start.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem startItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // Playback needs both an item from the adapter at that index and a service reference. The
        // service gets this list, player type 3 and load-pending false before the play intent with
        // the index is sent.
        if (startItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setLoadPending(false);
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());

            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // When not bound, the play intent is reused to bind. The screen refresh then waits for
            // onServiceConnected, so this method returns early.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Replaced by loaded or expanded lists, and by the service's own list in onServiceConnected
     * when the two match.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheLoader connectionHandle;
    int iconResId = -1;
    private int autoPlayTrack = -1;
    /**
     * Set to false in onCreate and cleared after each autoplay decision. When set, refreshList and
     * onServiceConnected start row 0.
     */
    private boolean startPlaybackPending;
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean refreshProgressPending;
    /**
     * The item whose track info is being fetched. It is parcelled across recreation and cleared
     * when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested covers the gap from
     * bindService until the connection arrives or onStop runs.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean retainingConfig;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private int rotation = -1;

    private MenuItem refreshItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile, so that a write made on any thread is seen by the UI-thread reads in isNewBadHtml.
     */
    volatile String lastBadHtml;
    private CacheSyncTask syncTask;

    private PlayerType playbackSource = PlayerType.STREAM;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private View trackInfoView;

    /**
     * Both are ARGB values. applyToolbarColors overwrites them from the theme or the swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Ids for the managed dialogs, used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int TRACK_INFO_PROGRESS_DIALOG = 3;
    private final static int TRACK_INFO_DIALOG = 2;

    /**
     * Capability flags that decide which sound entries the row context menu offers and which
     * selections act.
     */
    private boolean canSetNotification = false;
    private boolean canSetRingtone = false;
    private boolean canSetAlarm = false;

    private boolean canShare = true;

    private boolean showShareAction = true;

    /**
     * These codes are passed to requestPermissions and read back in onRequestPermissionsResult to
     * choose the ringtone type.
     */
    private final static int RINGTONE_REQUEST_CODE = 1;
    private final static int NOTIFICATION_REQUEST_CODE = 2;
    private final static int ALARM_REQUEST_CODE = 3;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Flipped on each blink tick, so the time text alternates between VISIBLE and INVISIBLE.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed. showTrackInfo and the dialog preparation post
     * their dialog work to it.
     */
    private final Handler handler = new Handler();

    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick first applies the current state and then flips it. A tick with blinkState
            // false hides the time text and leaves the next tick to show it.
            if (timeView != null) {
                timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * On connect it keeps the service, refreshes the controls and starts the blink when paused on
     * this list. It then aligns the lists: a non-empty matching service list replaces ours, and a
     * service with no list or an empty one receives ours. Last, any requested or pending track is
     * played.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            isCachedTrue();
            updatePlaybackUi();

            if (audioService != null && isPlaylistActive()
                    && audioService.playbackState() == AudioService.PlaybackState.Paused) {
                // Start the blink if we are watching the same playlist
                stopBlink(Radio78975.this);
            }

            if (playlist != null && audioService != null) {
                Playlist listFromService = audioService.playlist();
                if (listFromService != null && listFromService.size() != 0) {
                    // The service's list only replaces ours if it is the same playlist
                    if (playlist.matches(listFromService)) {
                        playlist = listFromService;
                        audioService.playerType = 3;
                        audioService.setLoadPending(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listFromService);
                        }
                    }
                } else {
                    // Give it the latest list we have to use
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setLoadPending(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // This follows the same rule as refreshList. The requested track plays only when
                // the service is stopped, or paused on another list, and it is consumed either
                // way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playlist.matches(audioService.playlist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    return;
                }
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    // Listener for cache service updates
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect the cache service is pointed at the shared audio_cache.dat list and loads
        // this screen's Radio78975_cache.dat file. On disconnect cacheBound and connectionHandle
        // are cleared.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;
            String cacheItemList = "audio_cache.dat";
            cacheService.setCurrentFile(cacheItemList);
            String filePath = "Radio78975_cache.dat";
            cacheService.loadFile(filePath);
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            connectionHandle = null;
            isCacheSyncEnabled();
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while the service is playing, on the seek bar when one
            // exists and otherwise on the time view. It stops reposting once playback stops, and
            // onStop removes it from both views.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 shows "0:00". The seek bar is still given -1 in that case,
                    // which ProgressBar clamps to 0.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isCachedTrue();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(formatTime(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
