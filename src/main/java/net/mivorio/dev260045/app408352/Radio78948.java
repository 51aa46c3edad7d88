/*
 * Drives a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it action intents. Loading, saving and
 * expanding the playlist go through Radio78948_PlaylistManager as a started service, and its
 * results come back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver mirrors
 * the service's playback state, position and now-playing text into the control bar. The service
 * binding, the three receivers and the cached views are set up in onStart and released in onStop,
 * so those two methods must stay paired. Track info runs through managed dialogs 3 (waiting) and 2
 * (result), and setting a ringtone chains the write-settings screen, the storage permission and
 * SetRingtoneService, with the chosen action and track carried in pendingPermissionCode and
 * pendingPermissionArg.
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
import android.widget.AdapterView;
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
 * Handles clicks on the control bar itself, and implements the row-click and context-menu
 * callbacks of PlaylistAdapter, so the adapter reports taps and long-press menus back here with a
 * list index that must match the current playlist.
 */
public class Radio78948 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The codes 1 to 3 play three roles at once. They are the context-menu group ids for ringtone,
     * notification sound and alarm sound, the value kept in pendingPermissionCode, and the request
     * code given to ActivityCompat.requestPermissions, so onRequestPermissionsResult can switch on
     * them directly. PERMISSION_NONE marks that no request is pending.
     */
    private static final int PERMISSION_NONE = -1;
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was waiting for settings access.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean defaultEnabled = true;
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * asks it with this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    /**
     * Background color taken from the toolbar swatch and painted onto the music_controls layout in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text put into the track title, kept here so onSaveInstanceState can carry it across
     * re-creation and onCreate can put it back on screen.
     */
    private String statusText;
    /**
     * Set from the binder on connect and cleared only in onDestroy, so after onStop it still
     * refers to the service from the previous binding until a new connection replaces it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service used for download and cache state; it arrives asynchronously after binding, so
     * each use checks it for null and most actions fall back to starting the service with an
     * intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache flags with the playlist and the files on disk; onStop
     * cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Root view of the track-info dialog, set when dialog 2 is created and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; it is saved in onSaveInstanceState,
     * restored in onCreate and reapplied after the dialog lays out its text.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track-info dialog; a null or empty value hides its heading, line and
     * text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is under way. It is saved in the
     * instance state, and a restored non-null value counts as re-created track info in onCreate.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch task, kept so that cancelling the wait dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewTrackInfo; when they are equal, the network lookup
     * is skipped and the dialog is filled from the item alone. Declared volatile and saved across
     * re-creation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays hold entries that the playlist manager must expand; such
     * playlists are loaded from and saved to the JSON file rather than built in place.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track was requested, track 0 is played once the service and the
     * playlist are both available.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null before the menu is created and when the refresh
     * action has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed, so onCreateOptionsMenu
     * can start it once the item is there; saved across re-creation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
     * across re-creation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; saved so a re-created activity knows track
     * info was showing.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader audioCacheHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Result of AppInfo.getAppNameResId, passed to AppInfo.getAppName when share text needs a
     * fallback; -1 means it has not been looked up yet.
     */
    int themeIndex = -1;
    /**
     * Which ringtone action (1 to 3) and which track index are waiting on a permission; both go
     * back to PERMISSION_NONE and -1 whenever the flow ends, whatever the outcome.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionArg = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Color applied to the play, pause and stop icons and to the title and time texts;
     * applyToolbarColor replaces it.
     */
    private int playerColor = 0xDFFFFFFF;
    private int toolbarTintColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, so no second bind is made while one is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and their handlers for ringtone, notification
     * sound, alarm sound and sharing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps the share item as an always-shown action or removes
     * it.
     */
    private boolean shareVisible = true;
    /**
     * Visibility that the next blink tick applies to the time text before flipping.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread, where views may be changed.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed,
     * reset to -1, the first time the service and the playlist are both available.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it repaints the controls, then reconciles the local
     * and service playlists, and finally handles any requested autoplay, in that order.
     */
    private ServiceConnection playbackConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // The binder exposes the service through a reference whose get() can yield
                    // null, which is why the steps below check audioService again.
                    audioService = (AudioService) ((ServiceBinder) service).service.get();
                    serviceBound = true;

                    refreshPlayerUi();

                    // A paused track of this playlist is shown by blinking the time text.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    // Both playlists are needed to reconcile, because the service may already hold
                    // an expanded copy of the same list from an earlier session.
                    if (playlist != null && audioService != null) {
                        // See if playlist has been expanded
                        Playlist newPlaylist = audioService.getPlaylist();
                        // A non-empty service playlist that is sameAs the local one replaces it,
                        // so the list shows the service's tracks and current index. A non-empty
                        // but different playlist is left alone on both sides, and an empty or
                        // absent one gets the local playlist.
                        if (newPlaylist != null && newPlaylist.size() != 0) {
                            if (playlist.sameAs(newPlaylist)) {
                                // Copy expanded playlist over the old one
                                playlist = newPlaylist;
                                // Every hand-off to the service in this class sets playerType to 3
                                // and turns auto start off before the service acts.
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(newPlaylist);
                                }
                            }
                        } else {
                            // No tracks - use this one
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                        }

                        // Autoplay only starts when it would not cut into other playback: the
                        // service is stopped, or it is paused on a different playlist. Example:
                        // paused on this same playlist, the request is dropped and the paused
                        // track stays paused.
                        if (autoPlayTrack >= 0) {
                            if (audioService.isStopped() || (audioService.isPaused() && !playlist.sameAs(audioService.getPlaylist()))) {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                            // Returning here skips the autoPlayPending check, so an explicit track
                            // wins over playing track 0.
                            return;
                        }
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the bound flag changes; audioService keeps its last value.
                    serviceBound = false;
                }
            };

    /**
     * Connection to the cache service; once connected it is told the names of its index file and
     * playlist cache file before anything else uses it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.setCacheIndexFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFile("Radio78948_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheHelper = null;
        }
    };

    // Blinker to show pause when buffering
    private BlinkTimer progressBlinker =
            new BlinkTimer(new Runnable() {
                // Each tick flips the time text between visible and invisible. Starting from
                // blinkVisible false, the first tick hides the text and the second shows it again.
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Updates the seek bar and time text from the service position, then reposts itself after 1000
     * ms as long as the service is playing, so the loop ends by itself on pause or stop.
     * refreshPlayerUi removes pending copies before posting, and onStop removes it.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        int position;
                        if (seekBar != null) {
                            position = audioService.getPosition();
                            // A position of -1 means the service has none to report, and the time
                            // text shows 0:00.
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setTimeText(TimeFormatter.format(position));
                            } else {
                                seekBar.setProgress(position);
                                setTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        } else {
                            // Without a seek bar only the time text is updated, and the repost
                            // goes through timeCurrentView instead.
                            position = audioService.getPosition();
                            if (position != -1) {
                                setTimeText(TimeFormatter.format(position));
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
     * Returns "radio_event"; the lower-casing is applied to a constant string.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78948_activity_title);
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

    /**
     * Reachability is decided by the shared static checker with this activity and the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A color of -1 means the swatch produced none: the control bar keeps its background, but the
     * text color is still applied, and applyToolbarColor treats a textColor of -1 as a request for
     * the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Runs off the UI thread and reaches the playlist and both services through the activity
     * field, which must be set before execute. For each downloaded item it reconciles the cached
     * flag and state with the files on disk and with the service's current track, and it returns
     * whether anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Radio78948 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // limitCached follows the cache-enabled setting and limitDownloading the
                // auto-download setting; both are read once per pass.
                boolean limitCached = CacheSettings.isCacheEnabled();
                boolean limitDownloading = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameItem;
                    boolean sameTrack;

                    // sameItem tells whether the service plays this playlist; if it does not, the
                    // current item is AudioItem.empty(), so no track in this list counts as the
                    // playing one.
                    sameItem = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem savedItem;
                    if (sameItem) {
                        savedItem = activity.audioService.getCurrentItem();
                    } else {
                        savedItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Cancellation from onStop is checked once per item, so a pass stops
                        // between items and never halfway through one.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            sameTrack = item.sameAs(savedItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag survives only while caching is on and the file
                                // exists; a downloaded item without the flag gets it when both
                                // hold and drops to NONE otherwise. Example: caching on, flag set,
                                // file deleted, so the flag is cleared and changed becomes true.
                                if (cacheItem.cached) {
                                    if (!limitCached || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (limitCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote items that are not live streams start downloading
                                // when auto-download is on; otherwise a PLAYING or STREAMING mark
                                // on any track other than the service's current one is reset to
                                // STOPPED.
                                if (limitDownloading && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameItem || !sameTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; each such mark sets changed, even
                            // when the state was already that.
                            if (sameItem && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the audio service only the cached flags are reconciled; no playback
                    // state is written.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean success;
                                    success = limitCached && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!success) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean success;
                                    success = limitCached && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (success) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is repainted only for an uncancelled pass that changed something, and only
            // while the recycler exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise it
     * checks that the file exists at the service's cache path.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * The playlist is handed over through a static setter before the service starts, so the
     * manager can find it when it handles the SAVE action for the JSON file.
     */
    private void savePlaylist() {
        Intent i = new Intent("net.mivorio.dev260045.app408352.Radio78948.PlaylistManager.action.SAVE", null,
                Radio78948.this, Radio78948_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78948_playlist.json");
        Radio78948_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxDelayMillis as its maximum-age
     * extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to refreshPlaylist.
     */
    private void loadPlaylist(long maxDelayMillis) {
        Intent i = new Intent("net.mivorio.dev260045.app408352.Radio78948.PlaylistManager.action.LOAD", null,
                Radio78948.this, Radio78948_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78948_playlist.json");
        i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDelayMillis);
        startService(i);
    }

    /**
     * Re-expands the playlist from the track resource arrays. An empty playlist carrying path,
     * modes and the class name as id is handed to the manager first; the intent names the four
     * arrays and asks for a save afterwards, and the refresh progress starts. PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status stops it again.
     */
    private void refreshPlaylist() {
        final Intent i = new Intent("net.mivorio.dev260045.app408352.Radio78948.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78948_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio78948/radio_playlist_408352_260045_78948";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio78948_PlaylistManager.setLoadedPlaylist(expander.build());
        i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78948_track_files);
        i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78948_track_titles);
        i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78948_track_descriptions);
        i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78948_track_types);
        i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78948_playlist.json");
        i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and only swapping its
     * playlist afterwards, then restores the scroll position and handles autoplay the same way the
     * service connection does.
     */
    private void setupPlaylistList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio78948));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list position
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        // listIndex is written by savePlaylistState on each pause; it is 0 when nothing was saved
        // yet.
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both the playlist and the service, so whichever of the two arrives last
        // is the one that triggers it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameItem = playlist.sameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !sameItem) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method ends here and autoPlayPending is left as
                // it was.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameItem = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameItem) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Wires the controls, restores saved state, then loads, builds or waits for the playlist
     * depending on what the playlist manager is doing at that moment.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78948_activity_title);

        // The music_controls stub is filled with the radio control layout; if inflation yields no
        // view, the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id declared in radio_controls
            // instead of taking a new one.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons reuses the same fields.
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
        // setHasFixedSize(true) tells RecyclerView that changes to its content do not change its
        // own size, so it can skip relayout of itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // set a LinearLayoutManager to handle Android 'list view' behavior
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoRecreated;
        // Keys read here must match those written in onSaveInstanceState; an absent key yields
        // false, null or the given default.
        if (savedInstance != null) {
            // Saved state
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstance.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
            trackInfoRecreated = (gettingTrackInfoItem != null);

            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
            statusText = savedInstance.getString("StatusText");
            // The restored title is put back on screen right away, looking the title view up if
            // needed.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        } else {
            // First call
            trackInfoRecreated = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A negative or absent extra leaves autoplay off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not busy, an expandable playlist is loaded from its saved file;
        // anything else is built directly from the resource arrays and shown at once.
        if (!Radio78948_PlaylistManager.isLoadingOrExpanding(this)) {
            // PlaylistManager is not currently loading or expanding.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio78948_track_types, R.array.Radio78948_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day (86,400,000 ms, that is 24 × 60 × 60 × 1000), or 0
                // when the track-info dialog was showing or a fetch was under way before
                // re-creation.
                long maxDelay = (showingTrackInfo || trackInfoRecreated) ? 0 : 86400000L;
                loadPlaylist(maxDelay);
            } else {
                // Nothing to load, so just expand the playlist ourselves.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio78948/radio_playlist_408352_260045_78948";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio78948_track_files,
                        R.array.Radio78948_track_titles, R.array.Radio78948_track_descriptions,
                        R.array.Radio78948_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getDefaultPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                setupPlaylistList();
            }
        } else {
            // While the manager is busy, its broadcast delivers the playlist later. Only a fresh
            // start recomputes expandability; a re-created activity keeps the flags it saved.
            if (savedInstance == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio78948_track_types, R.array.Radio78948_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Progress is shown only while the manager is expanding, not while it is loading.
            if (Radio78948_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Sets the activity volume control to stream music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get screen orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is recorded in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Reads the player type preference, binds to AudioService unless already bound or binding,
     * registers the three local receivers and repaints the controls. Each receiver is registered
     * only when its field is null, and onStop unregisters and nulls it, so each pair of calls
     * keeps exactly one registration.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, Radio78948.this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; playbackConnection then
            // receives the binder.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register AudioServiceReceiver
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
        if (ringtoneReceiver == null) {
            // Register SetRingtoneReceiver
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Register PlaylistManagerReceiver
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev260045.app408352.Radio78948.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78948.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78948.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // audioService still holds the previous connection's reference here, so the controls can
        // be repainted before the new bind completes.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: timers stop, an expandable playlist is saved unless the manager is already
     * saving or expanding, the cache task is cancelled, the service unbound and every receiver
     * unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (playlistExpandable && !Radio78948_PlaylistManager.isSavingOrExpanding(this)) {
            // If we've been expanded, but haven't saved yet, do it now
            savePlaylist();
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
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister SetRingtoneReceiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached title view makes refreshPlayerUi set the title again after the next
        // start; the seek bar is looked up again on demand.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress is collapsed; onRestart reads the manager's status from its file to
        // pick up where it stands.
        hideRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called after {@link #onStop} when the current activity is being
     * re-displayed to the user.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager: after an expansion the playlist is
        // expanded again, after a save it is reloaded, with the same one-day maximum age as in
        // onCreate.
        if (playlistExpandable) {
            AdManager.refreshAds();
            // PlaylistManager may no longer exist, so get the current status from the file
            PlaylistStatus status = Radio78948_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in {@link #onCreate}.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back. The scroll offset is stored only while the track-info
        // dialog is on screen; otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        // The item being fetched is stored as a Parcelable; its presence after re-creation tells
        // onCreate that a fetch was interrupted.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * This method is called when the user clicks the device's Back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starts the next track-info dialog at the top.
     */
    private void trackScrollReset() {
        trackInfoScrollY = 0;
    }

    /**
     * Creates the context menu.
     *
     * @param menu The menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int index) {
        // Builds the long-press menu for one row. Each entry's group id names the action and its
        // item id carries the row index, which onContextItemSelected reads back. Invalid indexes
        // get no menu entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when an item exists at the index.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Groups 1 to 3 equal PERMISSION_RINGTONE, PERMISSION_NOTIFICATION and
            // PERMISSION_ALARM; the ringtone entry also needs a device with phone service.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a context menu option for the list is selected.
     *
     * @param item The selected menu item.
     * @return boolean Return false to allow normal context menu processing to proceed,
     * true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id while the item id is the list index. Handled groups return
        // true; any other group, and an invalid index, go to the superclass.
        int listPosition = item.getItemId();
        if (listPosition != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        // Settings access comes first: with it the storage-permission step follows
                        // directly, without it the user is sent to the write-settings screen and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, listPosition);
                        } else {
                            requestWriteSettingsPermission(1, listPosition);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, listPosition);
                        } else {
                            requestWriteSettingsPermission(2, listPosition);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, listPosition);
                        } else {
                            requestWriteSettingsPermission(3, listPosition);
                        }
                    }
                    break;
                // Shares a line built from the chosen item. The intent is started only when the
                // item was found; a missing playlist or item shows a toast instead.
                case 4: {
                    // Share
                    if (shareEnabled) {
                        String shareText = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listPosition);
                            if (audioItem != null) {
                                shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(Radio78948.this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 apply only to remote items that are not live streams: 11
                // streams while downloading into the cache, 12 only downloads.
                case 11:
                // Start streaming a file
                case 12:
                    // Cache a file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (item.getGroupId() == 11) {
                                // Streaming. Set up to open a remote file in the media player,
                                // but start downloading into the cache.
                                int notificationId = IdGenerator.nextId();
                                // This local playlist shadows the field for the rest of the
                                // branch.
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent =
                                        new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY",
                                                null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", listPosition);
                                playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio78948_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                                }
                                // The playlist load intent travels inside the play intent as a
                                // PendingIntent, so whoever fires the play intent can also have
                                // the playlist loaded from the JSON file.
                                Intent loadPlaylistIntent =
                                        Radio78948_PlaylistManager.createLoadIntent(this,
                                                "Radio78948_playlist.json");

                                // This PendingIntent will load the playlist
                                PendingIntent playlistIntent =
                                        PendingIntent.getService(
                                                this,
                                                IdGenerator.nextId(),
                                                loadPlaylistIntent,
                                                0);

                                // Add the playlist intent to the play intent
                                playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                        playlistIntent);

                                // Distinct request codes from IdGenerator keep each PendingIntent
                                // separate; with flags 0, getService would otherwise hand back an
                                // existing PendingIntent for an equal intent and request code.
                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, notificationId, playIntent,
                                                0);
                                // With the cache service unbound, the same request goes out as a
                                // DOWNLOAD intent carrying the autoplay flag and the play
                                // PendingIntent.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent =
                                                new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                                        null, this.getApplicationContext(),
                                                        AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    String eventName = getEventName();
                                    String listType = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Plain cache download, without autoplay.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the connected cache service; while it is unbound the
                // request is ignored.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15: {
                    // Start playing
                    playTrack(listPosition);
                    String eventName = getEventName();
                    String listType = getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service plays this playlist and the row is its
                // current index; any other row is ignored.
                case 16: {
                    // Pause playing
                    boolean needPause = false;
                    if (audioService != null && playlist != null) {
                        boolean sameItem = playlist.sameAs(audioService.getPlaylist());
                        if (sameItem && playlist.isCurrentIndex(listPosition)) {
                            needPause = true;
                        }
                    }
                    if (needPause) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Radio78948.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    // Stop playing
                    boolean needStop = false;
                    if (audioService != null && playlist != null) {
                        boolean sameItem = playlist.sameAs(audioService.getPlaylist());
                        if (sameItem && playlist.isCurrentIndex(listPosition)) {
                            needStop = true;
                        }
                    }
                    if (needStop) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Radio78948.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets the saved position. For the current track of this playlist, the service
                // position and the cached progress go to 0; for any other row only the cached
                // progress, which needs the cache service. The list repaints when something was
                // reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        boolean sameItem = playlist.sameAs(audioService.getPlaylist());
                        if (sameItem && playlist.isCurrentIndex(listPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the service when bound, otherwise through a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        // Delete cached file
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Stores the item and shows wait dialog 3; preparing that dialog is what starts
                // the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            boolean canOpenInBrowser = audioItem.type.isLiveStream();
                            // Get track info
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default:
                    return (super.onContextItemSelected(item));
            }
            return true;
        } else {
            return (super.onContextItemSelected(item));
        }
    }

    /**
     * Called when user clicks an item in the playlist.
     *
     * @param position The position of the track that was selected.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        String eventName = getEventName();
        String listType = getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, even without a service, so the list and a later
     * tap on play use this track. The item comes from the adapter; without it or without the
     * service nothing is sent.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        AudioItem audioItem;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", listIndex);
            // The play action names the track index; the service is also started, so playback does
            // not depend on this activity's binding.
            startService(intent);

            // Dropping the cached title view makes refreshPlayerUi set the title again from the
            // service.
            trackTitleView = null;
            // Not bound: bind with the same intent and let the connection repaint. Bound: repaint
            // now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Called when one of the player control buttons is clicked.
     *
     * @param view The button view that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play resumes the playlist's current index, or index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getEventName();
                    String listType = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the local current index moves and the list repaints, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the mode through getDefaultPlaylistMode, so it follows the
                // local playlist first, then the service.
                if (this.getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                // playlist it starts from OFF, so the first tap selects ONE_TRACK.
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Both modes are stored here as enum names under PLAYLIST_MODE and REPEAT_MODE, and commit
     * writes them synchronously.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        // Returns the local playlist's mode, else the service's, else SEQUENTIAL.
        Playlist.ShuffleMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, which can be a
     * different object, stores it, and shows the message when one is given; the options menu
     * passes null to stay silent.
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
        SharedPreferences sharedPreferences = getPlaylistPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter, the local playlist through its field, and
     * both are stored for later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getPlaylistPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the given text color to the player controls.
     *
     * @param textColor The text color, or -1 to use the toolbar theme's color.
     */
    private void applyToolbarColor(int textColor) {
        // With -1 and no toolbar theme, playerColor keeps its previous value, which starts as the
        // default set on the field.
        if (textColor == -1) {
            // Use the toolbar theme's text color
            int toolbarThemeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeIndex != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeIndex));
                playerColor = textColor;
            }
        } else {
            playerColor = textColor;
        }

        // The tint color defaults to the player color and is replaced by the theme's tint when a
        // toolbar theme exists.
        this.toolbarTintColor = this.playerColor;

        int toolbarThemeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeIndex != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getTheme(this, toolbarThemeIndex), playerColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its color with playerColor.
            imageView.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(playerColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(playerColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon, or removed when sharing is
        // hidden.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; if progress was requested before the menu
        // existed, it starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout used in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This menu item always answers with a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before refreshing, so setupPlaylistList can restore
                // it when the expanded playlist arrives.
                savePlaylistState();
                refreshPlaylist();
                String eventName = getEventName();
                String category = getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries are handled only when a playlist exists; otherwise they fall through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text comes from the service's now-playing text when it has a track, followed
            // by the uri for URL items; else from the playlist's current item; else from the app
            // name. Example: now playing Song on a URL item gives the listening_to text for Song,
            // a space, then the uri.
            case R.id.share: {
                AudioItem audioItem;

                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Get the now playing text from the service
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(Radio78948.this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            return (super.onOptionsItemSelected(item));
        } else {
            return true;
        }
    }

    /**
     * Called when the activity is about to lose focus, as a result of being paused.
     */
    @Override
    protected void onPause() {
        // The list position and playback index are saved on every pause, including the one before
        // a rotation.
        super.onPause();
        // Save place in list
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, and with a playlist also its
     * player-state name and current index, to the activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        // Current track
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Called when the current `Dialog` is being shown.
     *
     * @param id     The dialog ID.
     * @param dialog The dialog.
     * @see #onCreateDialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is reused after its first creation, so each section is set visible or gone on
        // every prepare; fetchTrackInfo blanks artist, album and year, which hides those sections.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View barView;
                View titleBarView;

                View groupView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View headingView = null;
                groupView = trackInfoView.findViewById(R.id.artist_heading);
                barView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    headingView = groupView;
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (barView != null) {
                        barView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (groupView != null) {
                        groupView.setVisibility(View.GONE);
                    }
                    if (barView != null) {
                        barView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                groupView = trackInfoView.findViewById(R.id.album_heading);
                barView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    headingView = groupView;
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (barView != null) {
                        barView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (groupView != null) {
                        groupView.setVisibility(View.GONE);
                    }
                    if (barView != null) {
                        barView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                groupView = trackInfoView.findViewById(R.id.year_heading);
                barView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    headingView = groupView;
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (barView != null) {
                        barView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (groupView != null) {
                        groupView.setVisibility(View.GONE);
                    }
                    if (barView != null) {
                        barView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastView = null;
                groupView = trackInfoView.findViewById(R.id.shoutcast_heading);
                barView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    shoutcastView = groupView;
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    if (barView != null) {
                        barView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (groupView != null) {
                        groupView.setVisibility(View.GONE);
                    }
                    if (barView != null) {
                        barView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                groupView = trackInfoView.findViewById(R.id.description_heading);
                barView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    titleBarView = groupView;
                    if (titleBarView != null) {
                        titleBarView.setVisibility(View.VISIBLE);
                    }
                    if (barView != null) {
                        barView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out the new
                            // text; scrolled earlier, the view would have no content height to
                            // move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (groupView != null) {
                        groupView.setVisibility(View.GONE);
                    }
                    if (barView != null) {
                        barView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing wait dialog 3 starts the fetch for gettingTrackInfoItem.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                boolean streamed = audioItem.type.isLiveStream();
                // Live streams are queried with StreamInfoTask2 unless their uri equals
                // lastBadHtml, in which case the dialog is filled from the item alone via
                // TrackInfo2.empty().
                if (streamed) {
                    boolean needNewTrackInfo = isNewTrackInfo(audioItem.uri);
                    if (needNewTrackInfo) {
                        gettingTrackInfoItem = audioItem;
                        StreamInfoTask2.ResultCallback callback = new Radio78948TrackInfoResultCallback(this, audioItem);
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    } else {
                        fetchTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = audioItem;
                    TrackInfoListener callback = new Radio78948TrackInfoLoadedListener(this, audioItem);
                    // Assets are opened relative to the playlist folder when one is set. Example:
                    // folder music and uri a.mp3 open music/a.mp3.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = audioItem.uri;
                            String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                path = playlistFolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            // Asset not found
                            if (handler != null) {
                                handler.post(new Radio78948ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Other non-live items are queried by uri with StreamInfoTask.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no item to fetch, the failure runnable is posted.
                if (handler != null) {
                    handler.post(new ShowTrackInfoFailedRunnable(this));
                }
            }
        }
    }

    /**
     * Builds the share line: the title with album, artist and year in parentheses, whichever are
     * present, comma-separated in that order, then the uri for URL items; without a title, the uri
     * alone. Example: title Song, artist Band, year 1999 gives Song (Band, 1999). The result is
     * the argument of the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String itemName = audioItem.title;
            if (itemName != null && itemName.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String details = itemName + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else {
                        details += year;
                    }
                    itemName = details + ")";
                }

                nowPlaying = itemName;
                if (audioItem.isUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Shows the track info dialog for the given stream metadata.
     */
    void fetchTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Clears the fetch state at once, then posts the UI work to the main-thread handler.
        trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed rather than dismissed, so the next request
                    // creates a fresh one.
                    Radio78948.this.removeDialog(3);
                    // TrackInfo2.empty() is compared by reference, so only that exact instance
                    // counts as "no info".
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        Radio78948.this.trackInfoTitle = audioItem.title;
                        Radio78948.this.trackInfoShoutcast = "";
                    } else {
                        // The title becomes the item title, a blank line, then the song title when
                        // the info has one. The stream block lists online or offline (any non-zero
                        // status counts as online), current and unique listeners, peak, maximum
                        // and bitrate, one per line.
                        String separator = System.getProperty("line.separator");
                        String trackTitle = trackInfo.getSongTitle();
                        if (trackTitle.length() > 0) {
                            Radio78948.this.trackInfoTitle = audioItem.title + separator + separator
                                    + trackInfo.getSongTitle();
                        } else {
                            Radio78948.this.trackInfoTitle = audioItem.title;
                        }
                        Radio78948.this.trackInfoShoutcast =
                                getString(trackInfo.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + separator
                                        + getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + separator
                                        + getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + separator
                                        + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                        + separator
                                        + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Stream info has no artist, album or year, so those sections are blanked and
                    // hidden; the description comes from the item.
                    Radio78948.this.trackInfoArtist = "";
                    Radio78948.this.trackInfoAlbum = "";
                    Radio78948.this.trackInfoYear = "";
                    Radio78948.this.trackInfoDescription = audioItem.description;
                    // Scroll and flag are reset before showDialog, because onPrepareDialog reads
                    // both.
                    Radio78948.this.trackScrollReset();
                    Radio78948.this.showingTrackInfo = true;
                    Radio78948.this.showDialog(2);
                    Radio78948.this.isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * A null uri never counts as new.
     */
    private boolean isNewTrackInfo(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Creates the specified dialog.
     *
     * @param id The dialog ID. The current IDs are:
     *           2. Show track info
     *           3. Wait while getting track info
     * @return The dialog.
     * @see #onPrepareDialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Track info
                LayoutInflater factory = LayoutInflater.from(Radio78948.this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState; onCreateDialog always runs before the first onPrepareDialog
                // for an id.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio78948.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the
                                // dialog is no longer saved as showing.
                                Radio78948.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio78948.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case 3:
                // Wait while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait stops the fetch task and clears the pending item;
                        // removing the dialog lets the next request prepare a new one.
                        if (Radio78948.this.trackInfoTask != null) {
                            Radio78948.this.trackInfoTask.cancel(true);
                            Radio78948.this.trackInfoTask = null;
                            Radio78948.this.gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return (super.onCreateDialog(id));
        }
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Cancels a fetch still running and drops the service reference; the binding itself was
        // already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records the text in statusText, which onSaveInstanceState keeps, and caches the title view
     * lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Caches the time view on first use; every progress update writes through here.
     */
    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * True only when the service's playlist is sameAs the local one; controls, receivers and
     * autoplay are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no per-app write-settings switch, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; without a TelephonyManager the device is treated as
     * having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is kept
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the action view and drops any pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Acts only when the time view is known, and then leaves the time text visible whatever the
     * blink state was.
     */
    private void stopBlinking() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, and sets it and the time text to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Repaints the controls only when the service plays this playlist. The title is set only when
     * the title view is not cached, which is after onStop or playTrack cleared it; later titles
     * come from broadcasts.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Update current time
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The old callback is removed before posting, so only one progress loop runs at a
                // time.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not prepared
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the Play and Pause buttons.
     *
     * @param isPlayable Whether the track is playing.
     */
    private void updatePlayPauseButtons(final boolean isPlayable) {
        // Play shows unless a track is playing and it belongs to this playlist; otherwise pause
        // shows.
        if (!isPlayable || !isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track if the
    // service is playing an earlier version of the same playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // When the service already holds the local playlist object, its index is used as
                // it is. A different object that is not sameAs the new playlist stays with the
                // service, and the method returns without handing anything over.
                if (!currentPlaylist.equals(this.playlist)) {
                    if (!currentPlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    int listIndex = currentPlaylist.getCurrentIndex();
                    // If the service playlist's index does not point at the service's current
                    // item, that item is searched in the new playlist, first as an item, then by
                    // uri. Example: the playing track moved from index 2 to 4 after expansion, so
                    // indexOf finds 4.
                    if (listIndex == -1
                            || !AudioItem.same(currentPlaylist.getItem(listIndex), audioService.getCurrentItem())) {
                        // Find the new index that matches the one playing
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            listIndex = newPlaylist.indexOf(audioItem);
                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // The player state is copied so the list draws the right state for the current
                // row.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The audio service receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other name or for null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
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
                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }
                // The list repaints after each state change so row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // An empty or absent text shows the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Ignore the next track info while stopped,
                    // to prevent replacing an error message.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only the ERROR action enters this branch; a TRACK_CHANGED broadcast ends here with
            // no effect. A null message leaves the title as it was.
            if (!"net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * The audio cache service receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The set-ringtone receiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Shows a toast message, reusing the current toast (if any).
     *
     * @param message The message to show.
     */
    private void showToast(String message) {
        // One Toast is kept and its text replaced, so quick repeated taps update the shown message
        // instead of queueing new toasts.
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
     * Receives the playlist broadcasts of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On load, startTrack is decided before the local playlist is replaced: the new
            // playlist goes to the service when the service has none, or holds one sameAs the old
            // local playlist.
            if ("net.mivorio.dev260045.app408352.Radio78948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist has been loaded
                boolean startTrack = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().sameAs(playlist)));

                // The user's repeat and shuffle modes carry over onto the loaded playlist, whose
                // own modes are overwritten.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist newPlaylist = Radio78948_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing with the service comes first, so the current index is set before the
                    // list is drawn; then the playlist is saved back to the JSON file.
                    syncWithServicePlaylist(playlist);
                    setupPlaylistList();
                    savePlaylist();
                    if (startTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A playlist that could not be loaded is expanded from the resource arrays instead.
            if ("net.mivorio.dev260045.app408352.Radio78948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                refreshPlaylist();
                return;
            }
            // Same hand-over as for a load, without the save, since the expansion was asked to
            // save itself; the refresh progress stops.
            if ("net.mivorio.dev260045.app408352.Radio78948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startTrack = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().sameAs(playlist)));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist newPlaylist = Radio78948_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupPlaylistList();
                    if (startTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only the ERROR action enters this branch, and PLAYLIST_SAVED needs no action. The
            // status extra must name a PlaylistStatus constant, and only ERROR_EXPANDING stops the
            // refresh progress.
            if (!"net.mivorio.dev260045.app408352.Radio78948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app408352.Radio78948.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
     * Remembers the action and track, then asks through a dialog to open the write-settings screen
     * for this package; onActivityResult picks the flow up. Declining or cancelling clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingPermissionArg = trackIndex;
        int messageId = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = PERMISSION_NONE;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = PERMISSION_NONE;
                        pendingPermissionArg = -1;
                    }
                };

        showPermissionDialog(getString(messageId), onClickListener, onCancelListener);
    }

    /**
     * Second step, needing WRITE_EXTERNAL_STORAGE. Granted: the sound is set at once and the
     * pending values cleared. Not granted: a rationale dialog comes first when Android asks for
     * one, then the permission is requested with the action code as request code, answered in
     * onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingPermissionArg = trackIndex;
        int messageId = R.string.file_save_permission_request;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Positive (Allow) Button was clicked
                                        ActivityCompat.requestPermissions(Radio78948.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative (Deny) Button was clicked
                                        pendingPermissionCode = PERMISSION_NONE;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = PERMISSION_NONE;
                                pendingPermissionArg = -1;
                            }
                        };
                showPermissionDialog(getString(messageId), onClickListener, onCancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // Action codes map to RingtoneManager types: 1 to ringtone, 2 to notification, 3 to
            // alarm.
            switch (permissionCode) {
                case PERMISSION_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = PERMISSION_NONE;
            pendingPermissionArg = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: alarm chosen on track 5 without settings access; after returning with access
        // granted, requestRingtonePermission(3, 5) continues. Without access the pending values
        // are cleared.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Write settings is enabled, so continue with the selected item
                if (pendingPermissionCode != PERMISSION_NONE && pendingPermissionArg != -1) {
                    requestRingtonePermission(pendingPermissionCode, pendingPermissionArg);
                }
            } else {
                pendingPermissionCode = PERMISSION_NONE;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionArg,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionArg,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, granted or not.
        pendingPermissionCode = PERMISSION_NONE;
        pendingPermissionArg = -1;
    }

    // Sets the item at the given track index as a phone ringtone,
    // notification sound, or alarm sound.
    private void setRingtoneFromItem(int index, int type) {
        // The sound is set only with external storage mounted, for a valid item that is not a live
        // stream, and, for the ringtone type, on a device with phone service; each refusal shows a
        // toast naming the sound type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent i = new Intent(Radio78948.this, SetRingtoneService.class);
                        // Pass the audio item
                        i.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Callers pass only the three RingtoneManager types handled here; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String name;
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
}
