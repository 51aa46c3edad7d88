/*
 * Runs a radio-style playlist screen that shows tracks in a RecyclerView and hands playback to a
 * bound AudioService. onCreate either asks the playlist manager service to load or expand the
 * playlist, or builds it directly from resource arrays. onStart binds the audio service and
 * registers three local receivers, and onStop undoes both. The bound service connection and the
 * playlist manager receiver keep the activity's playlist and the service's playlist in step, and
 * they run any pending auto-play. Context menu and toolbar actions start services for playback,
 * caching, ringtones and track info lookups, and their results come back through broadcasts or
 * posted callbacks.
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
 * Acts as its own click listener for the player buttons and as the adapter's row-click and
 * context-menu listener, so every row interaction passes through the methods below.
 */
public class Radio78956 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean enabled = true;

    /**
     * Shared by all instances of this activity; isParentReachable asks it whether a parent screen
     * can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    /**
     * Set in onCreate from the layout and assumed non-null afterwards; playTrack, the prev and
     * next buttons and several context actions read its adapter without checking the view itself.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved scroll row in refreshAdapter and to find the first completely
     * visible row when savePlaylistState stores it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Obtained in onCreate; the audio, ringtone and playlist manager receivers are registered on
     * it in onStart and unregistered in onStop, so they only hear in-process local broadcasts
     * while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Looked up lazily only in the Stopped broadcast branch and cleared in onStop; while it is
     * null, position updates change only the time text.
     */
    private SeekBar seekBar;

    /**
     * The three button fields are cached on first lookup; updatePlayControls keeps exactly one of
     * play and pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 marks the resource id as not yet resolved; onCreate fills it once and the share actions
     * use it to build a fallback message with the app name.
     */
    int appNameId = -1;
    /**
     * Holds the last toolbar swatch colour, which becomes the background of the player controls
     * strip.
     */
    private int toolbarColor;
    /**
     * Mirrors whatever text setTrackTitle last showed, even when the view is missing; it is saved
     * in instance state and compared against the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;

    /**
     * Dialog ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills
     * it or starts its lookup every time it is shown.
     */
    private static final int SHOWING_TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * These three codes serve as context-menu group ids, runtime permission request codes and
     * switch keys; requestRingtonePermission and onRequestPermissionsResult map them to ringtone
     * types 1, 2 and 4 respectively.
     */
    private static final int REQ_RINGTONE_PERMISSION = 1;
    private static final int REQ_NOTIFICATION_PERMISSION = 2;
    private static final int REQ_ALARM_PERMISSION = 3;

    /**
     * The pending pair remembers which ringtone action and which playlist row are waiting on a
     * permission step; -1 in both means nothing is pending. The second field holds the row index,
     * because onContextItemSelected passes the row as the second argument.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionResultCode = -1;

    /**
     * Refreshed in onStart from the stored player type preference.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Set by playerConnection when the bind completes and cleared in onDestroy; every caller
     * checks for null because playback commands can arrive before the bind finishes.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection; when it is null, the download and delete actions fall back to
     * starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding is set before
     * bindService; onStart binds only when both are false, which prevents a second bind while one
     * is in flight. Both are reset together in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Starting values for the toolbar colours; applyToolbarColor replaces them from the theme or
     * from the swatch before they are used to tint controls.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * Cached title view; playTrack and onStop null it, and updatePlayerState treats null as a cue
     * to pull the now-playing text from the service again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * refreshItem exists only after onCreateOptionsMenu keeps the refresh action;
     * startProgressOnReady records a spinner request made before the menu exists so that
     * onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshItem;
    private boolean startProgressOnReady;

    /**
     * Decided in onCreate from the track type resources and saved across recreation; when true,
     * onRestart reloads the playlist and onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * Gates for the context menu entries; no code in this activity changes these starting values,
     * so by default the menu offers only track info and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Toggled on every blink tick so the time text alternates between visible and invisible while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * True while the track info dialog is meant to be visible; it is saved in instance state, and
     * onCreate then requests a playlist load with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own Playlist
     * instance, after which both refer to the same object.
     */
    private Playlist playlist;

    /**
     * Created on the main thread with the activity, so runnables posted to it by the track info
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader progressDialogHolder;

    /**
     * Row to auto-play, taken from the AutoPlayTrack intent extra; -1 means none, and both
     * onServiceConnected and refreshAdapter reset it to -1 after a single attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * When true and no specific track is requested, the first row is played once the service and
     * playlist are both ready; onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set when the playlist
     * can be expanded and kept across recreation.
     */
    private boolean needRefreshAction;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainedInstance;

    /**
     * The track info dialog's contents and scroll offset are kept in fields so that
     * onSaveInstanceState can carry them across recreation and onPrepareDialog can rebuild the
     * dialog from them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog; onPrepareDialog and onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * pendingTask is the running info lookup and pendingTrack the item it is for; pendingTrack is
     * saved so that a recreated progress dialog restarts the lookup in onPrepareDialog.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingTrack;
    /**
     * isNewTrackHtml compares live stream URLs against this value, and a match makes the info
     * dialog skip the network lookup; it is carried through instance state.
     */
    volatile String lastBad6Html;

    /**
     * Walks the playlist in the background and reconciles each item's cache record with the files
     * on disk and, when the audio service is bound, with the current playback state. It returns a
     * Boolean telling whether any record changed, and onPostExecute redraws the list only in that
     * case. The activity field must be assigned before execute, because doInBackground
     * dereferences it immediately.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio78956 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true whenever a cache record is rewritten, so an untouched playlist causes
            // no list redraw.
            boolean result = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Both settings are read once per run, so changing them takes effect on the next
                // sync and not partway through one.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a bound service the loop also syncs playing, paused and streaming status;
                // the else branch further down does only the file-existence checks.
                if (activity.audioService != null)
                {
                    // When another playlist is playing, the current item is AudioItem.empty(), so
                    // the per-item isCurrentItem test compares against that and not against a
                    // track from the foreign playlist.
                    boolean playlistIsPlaying     = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem      = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nItems = activity.playlist.size();
                    int i = 0;

                    // isCancelled is checked before each item, so a cancel(true) from onStop stops
                    // the scan at the next item boundary.
                    while ((i < nItems) && !isCancelled())
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String    audioOrPageUrl   = audioItem.url;
                            boolean    isCurrentItem   = audioItem.isSameItem(currentAudioItem);

                            // Only items that already have a download record are reconciled; items
                            // without one reach only the playback-status block below.
                            if (activity.audioCacheService.isDownloaded(audioOrPageUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioOrPageUrl);
                                // A record flagged as cached is cleared when its file is gone;
                                // with caching disabled, cachedFileExists stays false, so every
                                // cached flag is cleared.
                                if (cacheItem.cached)
                                {
                                    boolean cachedFileExists = false;
                                    // The path is resolved only for a non-empty file name, so a
                                    // record without a file name counts as missing.
                                    if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cachedFile = new File(cachePath);
                                        cachedFileExists = cachedFile.exists();
                                    }
                                    if (!cachedFileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(audioOrPageUrl, false);
                                        result = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cachedFileExists = false;
                                    if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cachedFile = new File(cachePath);
                                        cachedFileExists = cachedFile.exists();
                                    }
                                    if (cachedFileExists)
                                        activity.audioCacheService.setItemFlag(audioOrPageUrl, true);
                                    else
                                        activity.audioCacheService.setItemStatus(audioOrPageUrl, CacheItem.CacheState.NONE);
                                    result = true;
                                }

                                // The state used below comes from the record fetched at the top of
                                // this item, not from the updates just written.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED item starts downloading unless
                                // it is a live stream or not downloadable.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if ((audioItem.isDownloadable()) && !audioItem.trackType.isLiveStream())
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                }
                                else
                                if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    if (!playlistIsPlaying || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setItemStatus(audioOrPageUrl, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                            }

                            // The current item's status mirrors the service: streaming playback
                            // gives STREAMING, other playback gives PLAYING and a pause gives
                            // PAUSED. A stopped service leaves the status unchanged.
                            if (playlistIsPlaying && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(audioOrPageUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(audioOrPageUrl, CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else
                                if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(audioOrPageUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                        i++;
                    }
                }
                else
                {
                    // Without a bound service, only the file checks run; the QUEUED and PLAYING
                    // repairs above are skipped.
                    int nItems = activity.playlist.size();
                    int i = 0;

                    while ((i < nItems) && !isCancelled())
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String    audioOrPageUrl   = audioItem.url;

                            if (activity.audioCacheService.isDownloaded(audioOrPageUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioOrPageUrl);
                                if (cacheItem.cached)
                                {
                                    boolean cachedFileExists = false;
                                    if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cachedFile = new File(cachePath);
                                        cachedFileExists = cachedFile.exists();
                                    }
                                    if (!cachedFileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(audioOrPageUrl, false);
                                        result = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cachedFileExists = false;
                                    if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cachedFile = new File(cachePath);
                                        cachedFileExists = cachedFile.exists();
                                    }
                                    if (cachedFileExists)
                                        activity.audioCacheService.setItemFlag(audioOrPageUrl, true);
                                    else
                                        activity.audioCacheService.setItemStatus(audioOrPageUrl, CacheItem.CacheState.NONE);
                                    result = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask signature carries results as Object.
            return new Boolean(result);
        }

        /**
         * An empty cancel handler means a cancelled sync has no visible effect; whatever it
         * already wrote stays.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean resultObj = (Boolean) result;

            // The redraw is skipped when the task was cancelled or changed nothing, which saves a
            // full rebind of every row.
            if (!isCancelled() && ((boolean) resultObj))
            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * True only when both playlists exist and the activity's playlist counts as the same playlist
     * as the service's; broadcasts, control visibility and the prev and next buttons all depend on
     * this check.
     */
    private boolean isServicePlaylistCurrent()
    {
        boolean result = false;
        if ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist))
                result = true;
        }
        return result;
    }

    /**
     * Marks the row as current, then starts the service with a play action and the index. If the
     * service is not bound yet, it binds, and onServiceConnected refreshes the UI; otherwise it
     * refreshes the UI at once. Without a bound service, only the current index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem audioItem = null;

        // The item is read through the adapter, so a row the adapter cannot supply plays nothing
        // even though the index was already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(index);

        if (audioItem != null)
        {
            if (audioService != null)
            {
                // The service receives the activity's playlist before the intent, so the index in
                // the intent refers to this list.
                audioService.setPlaylist(playlist);
                // The same player type value, 3, is written wherever this activity hands the
                // service a playlist or a command.
                audioService.playerType = 3;
                audioService.setFromNotification(false);

                Intent    serviceIntent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());

                serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);

                startService(serviceIntent);

                // Nulling the cached title view makes updatePlayerState fetch the now-playing text
                // for the new track.
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlayerState();
            }
        }
    }

    private Toast toast = null;

    /**
     * Reuses a single Toast, so rapid mode toggles replace the visible text rather than queue
     * several messages; null or empty text shows nothing.
     */
    private void showToast(String toastText)
    {
        if ((toastText != null) && (toastText.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Looks the time view up lazily because the controls come from a ViewStub inflated in
     * onCreate.
     */
    private void setTimeText(final String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * The unit of the value is whatever AudioService.getPosition returns; the formatting is
     * delegated entirely.
     */
    private static String formatTime(int time)
    {
        return TimeFormatter.format(time);
    }

    /**
     * Builds the share text as the title, then album, artist and year in parentheses, then the
     * URL, all passed into the listening_to string. For example, title "Song", no album, artist
     * "Band", year "1999" and a URL gives "Song (Band, 1999) " followed by the URL. An untitled
     * item contributes only its URL, and a null item contributes an empty string.
     */
    private String buildListeningText(final AudioItem audioItem)
    {
        String text = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String album  = audioItem.album;
                String artist = audioItem.artist;
                String year   = audioItem.year;

                boolean hasAlbum  = ((album  != null) && (album.length()  > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear   = ((year   != null) && (year.length()   > 0));

                // Parentheses appear only when at least one detail exists, so an item with a title
                // alone contributes just the title.
                if (hasAlbum || hasArtist || hasYear)
                {
                    text = title + " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else
                    if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                else
                    text = title;

                // The URL is appended only when the item has a title; the untitled branch below
                // uses the URL by itself.
                if (audioItem.hasUrl())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.url;
                }
            }
            else
            {
                String url = audioItem.url;
                if ((url != null) && (url.length() > 0))
                    text = audioItem.url;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone chain, after the write-settings check. It records the pending
     * action and row, then either sets the sound at once when storage write is granted or asks for
     * that permission, with a rationale dialog first if the system suggests one. The grant result
     * comes back in onRequestPermissionsResult, which uses the recorded row.
     */
    private void requestRingtonePermission(int item, int ringtoneType)
    {
        pendingPermissionRequestCode = item;
        pendingPermissionResultCode  = ringtoneType;

        boolean hasPermission = (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    // Declining, an unknown button or cancelling clears the
                                    // pending pair, so a later permission result cannot act on a
                                    // stale row.
                                    pendingPermissionRequestCode = -1;
                                    pendingPermissionResultCode  = -1;
                                    break;
                                }

                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The pending request code doubles as the permission request
                                    // code, and onRequestPermissionsResult switches on it.
                                    ActivityCompat.requestPermissions(
                                        Radio78956.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequestCode
                                    );
                                    break;
                                }

                                default:
                                {
                                    pendingPermissionRequestCode = -1;
                                    pendingPermissionResultCode  = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            pendingPermissionRequestCode = -1;
                            pendingPermissionResultCode  = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(
                    Radio78956.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    item
                );
            }
        }
        else
        {
            // Permission is already held, so the action code maps straight to a ringtone type: 1
            // to 1, 2 to 2 and 3 to 4. An unknown code does nothing, but the pending pair is still
            // cleared.
            switch (item)
            {
                case REQ_RINGTONE_PERMISSION:          setAsRingtone(ringtoneType, 1); break;
                case REQ_NOTIFICATION_PERMISSION:      setAsRingtone(ringtoneType, 2); break;
                case REQ_ALARM_PERMISSION:             setAsRingtone(ringtoneType, 4); break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionResultCode  = -1;
        }
    }

    /**
     * A null TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE, for
     * example on a Wi-Fi-only tablet, returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Before Android M, apps declare this permission at install time, so the check reports true;
     * from M onward the user grants it per app in system settings.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Records the pending action and row, then asks the user to grant write-settings access. OK
     * opens the system screen, and onActivityResult resumes the chain when it returns with request
     * code 50.
     */
    private void requestWriteSettingsPermission(int item, int ringtoneType)
    {
        pendingPermissionRequestCode = item;
        pendingPermissionResultCode  = ringtoneType;

        showConfirmDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog, final int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingPermissionRequestCode = -1;
                            pendingPermissionResultCode  = -1;
                            break;
                        }

                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI points the system screen at this app's own entry.
                            Uri uri = Uri.parse("package:net.mivorio.dev260045.app408352");
                            intent.setData(uri);
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default:
                        {
                            pendingPermissionRequestCode = -1;
                            pendingPermissionResultCode  = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionResultCode  = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent)
    {
        // Request 50 is the return from the write-settings screen: if access is now granted and an
        // action is pending, the chain continues to the storage permission step; otherwise the
        // pending pair is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequestCode != -1) && (pendingPermissionResultCode != -1))
                    requestRingtonePermission(pendingPermissionRequestCode, pendingPermissionResultCode);
            }
            else
            {
                pendingPermissionRequestCode = -1;
                pendingPermissionResultCode  = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Final step of the ringtone chain: it needs mounted external storage and a valid row, rejects
     * live streams and rejects a ringtone (type 1) on a device without telephony. It then hands
     * the item, the playlist folder and the type to SetRingtoneService. Each failure shows a toast
     * and starts nothing.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    if (!hasTelephony() && (ringtoneType == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three types in use, 1, 2 and 4, to display names; any other value throws
     * IllegalArgumentException, and every caller in this activity passes only those three.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int nameId;

        switch (ringtoneType)
        {
            case 1:
            {
                nameId = R.string.ringtone;
                break;
            }

            case 2:
            {
                nameId = R.string.notification_sound;
                break;
            }

            case 4:
            {
                nameId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return this.getString(nameId);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
     * playing through playTrack.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position, so
     * onContextItemSelected can act without tracking which row was long-pressed. Group 6 is track
     * info, 1 to 3 are the sound types and 4 is share.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);
                // A missing item still gets a generic header, and the sound and share entries are
                // still added for that row.
                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0,  R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // The ringtone entry also needs telephony, matching the check in setAsRingtone.
                if (ringtoneAllowed && hasTelephony())
                    menu.add(REQ_RINGTONE_PERMISSION,     position, 0,  R.string.audio_context_menu_ringtone);
                if (notificationSoundAllowed)
                    menu.add(REQ_NOTIFICATION_PERMISSION, position, 0,  R.string.audio_context_menu_notification_sound);
                if (alarmSoundAllowed)
                    menu.add(REQ_ALARM_PERMISSION,        position, 0,  R.string.audio_context_menu_alarm_sound);
                if (shareAllowed)
                    menu.add(4,              position, 0,  R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the entry's group id, using its item id as the playlist row. Handled groups
     * return true, and an unknown group or an item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1)
        {
            switch (item.getGroupId())
            {
                case REQ_RINGTONE_PERMISSION:
                {
                    // Each sound type runs the same chain: write-settings access first if missing,
                    // then the storage permission, then setAsRingtone.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(REQ_RINGTONE_PERMISSION, menuItemIndex);
                        else
                            requestWriteSettingsPermission(REQ_RINGTONE_PERMISSION, menuItemIndex);
                    }
                    break;
                }

                case REQ_NOTIFICATION_PERMISSION:
                {
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(REQ_NOTIFICATION_PERMISSION, menuItemIndex);
                        else
                            requestWriteSettingsPermission(REQ_NOTIFICATION_PERMISSION, menuItemIndex);
                    }
                    break;
                }

                case REQ_ALARM_PERMISSION:
                {
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(REQ_ALARM_PERMISSION, menuItemIndex);
                        else
                            requestWriteSettingsPermission(REQ_ALARM_PERMISSION, menuItemIndex);
                    }
                    break;
                }

                case 4:
                {
                    if (shareAllowed)
                    {
                        Intent intent = null;

                        // Sharing uses buildListeningText, and an empty result falls back to a
                        // listening-to message built from the app name.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null)
                            {
                                String text = buildListeningText(audioItem);
                                if (text.length() == 0)
                                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            this.startActivity(intent);
                    }
                    break;
                }

                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // for that dialog starts the actual lookup.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                        {
                            boolean isLiveStream = audioItem.trackType.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }

                // Download-then-play: the play command for this row is wrapped in a PendingIntent
                // that the cache service can fire once the file is ready. A second PendingIntent,
                // which reloads the playlist through the manager, travels inside it.
                // IdGenerator.next gives each PendingIntent its own request code, so the system
                // does not merge them with earlier ones.
                case 11:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(menuItemIndex);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                        {
                            final int downloadServiceCommand = IdGenerator.next();

                            Playlist contextPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", menuItemIndex);
                            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);

                            if (contextPlaylist != null)
                                serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", contextPlaylist.id);

                            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio78956_PlaylistManager.getActionPrefix());

                            if ((trackTitle != null) && !trackTitle.isEmpty())
                                serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", trackTitle);

                            Intent playlistManagerLoadIntent = Radio78956_PlaylistManager.createLoadIntent(this, "Radio78956_playlist.json");
                            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistManagerLoadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, downloadServiceCommand, serviceIntent, 0);
                            // When the PendingIntent cannot be created, a toast is shown and true
                            // is returned before any download starts.
                            if (autoPlayIntent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // With the cache service bound, the download is requested directly;
                            // otherwise the same URL, autoplay flag and PendingIntent go to the
                            // service through a DOWNLOAD intent.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }

                            String eventName    = getEventName();
                            String activityName = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Plain download with autoplay off, using the same bound-or-intent fallback; live
                // streams and non-downloadable items are skipped.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(audioItem.url);
                            else
                            {
                                Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service and has no intent fallback.
                case 13:
                {
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.url);
                    }
                    break;
                }

                // Groups 14 and 15 both simply play the row.
                case 15:
                case 14:
                {
                    playTrack(menuItemIndex);

                    String eventName    = getEventName();
                    String activityName = getActivityTitleForAnalytics();

                    break;
                }

                // Pause is sent only when this row is the current track of the playlist the
                // service is playing, so pausing a different row does nothing.
                case 16:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean    isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
                        if (isCurrentItem)
                        {
                            audioService.playerType = 3;
                            audioService.setFromNotification(false);

                            Intent    serviceIntent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                // Stop follows the same rule as pause: only the service's current row reacts.
                case 17:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean    isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
                        if (isCurrentItem)
                        {
                            audioService.playerType = 3;
                            audioService.setFromNotification(false);

                            Intent    serviceIntent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                // Rewinds the row to position 0. For the service's current row, the service
                // position and the cached position are both reset; for any other row, only the
                // cached position is, and only when the cache service is bound. The list is
                // redrawn when something was reset.
                case 18:
                {
                    boolean    needUpdate = false;

                    if ((audioService != null) && (playlist != null))
                    {
                        boolean    isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
                        if (isCurrentItem)
                        {
                            audioService.playerType = 3;
                            audioService.setFromNotification(false);
                            audioService.resetPosition();

                            if (audioCacheService != null)
                                audioCacheService.setPosition(playlist.getUrl(menuItemIndex), 0);

                            needUpdate = true;
                        }
                        else
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUrl(menuItemIndex), 0);
                            needUpdate = true;
                        }

                        if (needUpdate)
                        {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deletes the downloaded file, through the bound cache service or a DELETE intent
                // to it.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.deleteDownload(audioItem.url);
                            else
                            {
                                Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Handles the player buttons and mode indicators by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        // Play hands the activity's playlist to the service and plays its current index, or index
        // 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                Intent    serviceIntent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                int trackId = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackId);
                serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                String eventName    = getEventName();
                String activityName = getActivityTitleForAnalytics();
            }
        }
        else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent           serviceIntent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent           serviceIntent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else
        if (id == R.id.prev)
        {
            // When the service plays this playlist, the service moves to the previous track;
            // otherwise only the local current index moves and the list is redrawn, with no
            // playback started.
            if (isServicePlaylistCurrent())
            {
                Intent serviceIntent = new Intent(  audioService.getPrevAction(), (Uri) null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        if (id == R.id.next)
        {
            // Next works like prev, using MANUAL advance mode when only the local index moves.
            if (isServicePlaylistCurrent())
            {
                Intent serviceIntent = new Intent(  audioService.getNextAction(), (Uri) null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        if (id == R.id.indicator_shuffle)
        {
            // Toggles between sequential and shuffle; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else
        if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or repeat
            // mode counts as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,        getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Shows pause only when the service is playing this activity's playlist, and shows play
     * otherwise; for example, while the service plays some other playlist, play stays visible
     * here.
     */
    private void updatePlayControls(final boolean isPlaying)
    {
        boolean showPlayingControls = false;

        if (isPlaying && isServicePlaylistCurrent())
            showPlayingControls = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        if (showPlayingControls)
            playButton.setVisibility(View.GONE);
        else
            playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        if (showPlayingControls)
            pauseButton.setVisibility(View.VISIBLE);
        else
            pauseButton.setVisibility(View.GONE);
    }

    /**
     * A named preferences file that stores the shuffle and repeat modes; the scroll row and player
     * state go into the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first completely visible row, or 0 when none is, plus the player state and current
     * track; refreshAdapter reads the row back to restore the scroll position. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION)
                scrollIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", scrollIndex);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // continues pausing.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMilliSecs. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * receiver only hears it while the activity is between onStart and onStop.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs)
    {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.Radio78956.PlaylistManager.action.LOAD", null, this, Radio78956_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",        "Radio78956_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(serviceIntent);
    }

    /**
     * Rebuilds the playlist through the manager service: a fresh expander-built playlist is placed
     * in the manager's static current-playlist slot, and the intent names the resource arrays to
     * expand from and asks for a save afterwards. The refresh spinner is shown until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.Radio78956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78956_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio78956/radio_playlist_408352_260045_78956";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = Radio78956.this.getClass().getName();

        // The target playlist travels through the manager's static slot and not through the
        // intent; savePlaylist hands its list over the same way.
        Radio78956_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",        R.array.Radio78956_track_files);
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",       R.array.Radio78956_track_titles);
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78956_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio78956_track_types);

        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",            "Radio78956_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshProgress();
    }

    /**
     * Places the activity's playlist in the manager's static slot and asks the manager to write it
     * to the JSON file.
     */
    private void savePlaylist()
    {
        Intent           serviceIntent = new Intent("net.mivorio.dev260045.app408352.Radio78956.PlaylistManager.action.SAVE", (Uri) null, this, Radio78956_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78956_playlist.json");
        Radio78956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll row and performs any pending auto-play. For example, with autoPlayTrack 2
     * and a stopped service, row 2 starts and the request is cleared. If the service is paused on
     * this same playlist, nothing starts, but the request is still cleared.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78956));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistChanged = !playlist.isSamePlaylist(servicePlaylist);
                // A paused service is interrupted only when it holds a different playlist, so
                // returning to a paused track here does not restart it.
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a specific track or a pending request, the method returns early and
                // leaves the auto-play state as it is.
                if (!autoPlayPending)
                    return;

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistChanged = !playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Takes the shuffle mode from the activity's playlist first, then from the service, and falls
     * back to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else
            if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Applies the mode to both playlists, which may be one shared instance, persists its name
     * under PLAYLIST_MODE and shows the toast only for non-empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Repeat mode goes through the service's setter and is then written to the local playlist and
     * to preferences under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved instance state always
     * holds the latest title.
     */
    private void setTrackTitle(final String newTitle)
    {
        statusText = newTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    /**
     * An argument of -1 selects the theme's control colour; any other value is used as given. The
     * play, pause and stop icons are then tinted and the title and time texts coloured with it. If
     * no toolbar theme is found for -1, the previous colour is kept.
     */
    private void applyToolbarColor(int argb)
    {
        if (argb == -1)
        {
            int defaultThemeName = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (defaultThemeName != 0)
            {
                Context defaultTheme = ThemeUtils.getThemedContext(this, defaultThemeName);
                toolbarThemeColor = ThemeUtils.getControlColor(defaultTheme);
            }
        }
        else
            toolbarThemeColor = argb;

        toolbarTextColor = toolbarThemeColor;
        int secondaryThemeName = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (secondaryThemeName != 0)
        {
            Context secondaryTheme = ThemeUtils.getThemedContext(this, secondaryThemeName);
            toolbarTextColor = ThemeUtils.getTextColor(secondaryTheme, toolbarThemeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarThemeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarThemeColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Keeps the service's current track when a newly loaded playlist replaces the old one.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service holds a different instance of the same playlist, the service's current
        // track is located in the new list: first by the stored index if it still points at the
        // service's current item, then by item equality, then by URL. For example, if the current
        // item moved from index 4 to 6 after a reload, index 6 is selected. A service playing an
        // unrelated playlist is left alone.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // If the service already holds the very object being replaced, the index mapping
                // is skipped and only the playback state and playlist are handed over.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state before the service adopts it, so
                // rows drawn from it show the right indicator.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio"
                .toLowerCase() + "_" + "event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * If the menu item does not exist yet, the request is recorded in startProgressOnReady so that
     * onCreateOptionsMenu can start the spinner later.
     */
    private void showRefreshProgress()
    {
        boolean needStartPending = (refreshItem == null);

        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

        startProgressOnReady = needStartPending;
    }

    /**
     * Also clears any deferred spinner request, so a later menu creation does not show a stale
     * spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressOnReady = false;
    }

    /**
     * Its onReceive does nothing with any intent it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the player UI from the audio service's local broadcasts, and ignores all of them
     * unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String aAction = intent.getAction();

            int playerType;

            if (!isServicePlaylistCurrent())
                return;

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(aAction))
            {
                String sPlaybackState = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                playerType = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name, so the service must
                // always send one of the PlaybackState names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(sPlaybackState);

                RecyclerView.Adapter adapter = null;

                switch (playbackState)
                {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // any pause blink and resets progress to 0:00 before playback begins.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String currentTrackTitle = audioService.getNowPlayingText();
                            setTrackTitle(currentTrackTitle);
                        }

                        updatePlayControls(true);

                        // Stopping the blink also forces the time text visible, because a tick may
                        // have left it hidden.
                        if (blinkHelper != null)
                        if (timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        updatePlayerState();
                        updatePlayControls(true);

                        if (blinkHelper != null)
                        if (timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // A pause starts the blink so the frozen time text flashes.
                    case Paused:
                    {
                        updatePlayControls(false);

                        if (blinkHelper != null)
                            blinkHelper.start();

                        break;
                    }

                    // Stopped resets progress and controls and blanks the title, unless the title
                    // already shows the no_track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayControls(false);

                        if (blinkHelper != null)
                        if (timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                }

                // Every state change redraws all rows so the per-row playing indicators follow the
                // service.
                adapter = Radio78956.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(aAction))
            {
                // The broadcast position drives both the seek bar and the time text; without a
                // seek bar, only the text changes.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            }
            else
            if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(aAction))
            {
                // An empty now-playing text becomes the no_track string; a non-empty text that
                // arrives while the service is stopped blanks the title instead, unless the title
                // is already no_track.
                String s = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                if ((s == null) || (s.length() == 0))
                {
                    s = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        s = "";
                }
                setTrackTitle(s);
            }
            else
            if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(aAction))
            {
                /* We've changed tracks inside the Radio service */
            }
            else
            if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(aAction))
            {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (message != null)
                setTrackTitle(message);
            }
        }
    }

    /**
     * Recognises the ringtone-set and error results but shows nothing for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Refreshes the time text and controls only when the service plays this activity's playlist.
     * While playing, it schedules progressRunnable one second out; removing the previous callback
     * first keeps repeated calls from stacking timers. An inactive service shows 0:00.
     */
    private void updatePlayerState()
    {
        if ((audioService != null) && isServicePlaylistCurrent())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                String timeText = "0:00";
                int time = audioService.getPosition();
                // A position of -1 means none is available and is shown as 0:00.
                if (time != -1)
                    timeText = TimeFormatter.format(time);
                setTimeText(timeText);

                if (audioService.isPlaying())
                if (timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else
                setTimeText("0:00");

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Each tick flips the time text between visible and invisible; blinkVisible holds the
     * visibility the next tick applies.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connection, the activity takes the service from the binder and refreshes the UI. It
     * adopts the service's playlist when that list is non-empty and is the same playlist, so both
     * share one instance and its current index. Otherwise it gives its own playlist to the
     * service, and then it performs any pending auto-play once.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            // binder.serviceRef.get() is stored as is; a null result leaves audioService null, and
            // the checks below then skip the playlist hand-over.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerState();

            if (audioService != null)
            {
                if (isServicePlaylistCurrent())
                {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }

            if (playlist != null)
            if (audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by the activity's own list,
                // which lets a newly started service pick it up.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    boolean needPlaylistState = playlist.isSamePlaylist(servicePlaylist);
                    if (needPlaylistState)
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setFromNotification(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setFromNotification(false);
                }

                // Auto-play from the start intent runs once here and is then consumed. As in
                // refreshAdapter, it checks the service state first.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending)
                {
                    // A generic auto-play request starts row 0 without checking the service state,
                    // unlike the specific-track case above.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its old reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is told which cache info file to use and which playlist
     * cache file to load.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile(CACHE_INFO_FILENAME);
            audioCacheService.loadFile(PLAYLIST_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            progressDialogHolder = null;
        }
    };

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's list, a failed load triggers an expansion, and expansion errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app408352.Radio78956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // needPlaylistState is decided before the playlist is replaced: the service should
                // adopt the new list when it had none or held the same playlist as this activity.
                boolean needPlaylistState = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist))
                        needPlaylistState = true;
                }

                // Repeat is carried over from the current list; shuffle comes from getShuffleMode.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes from the manager's static current-playlist slot, not from
                // the broadcast intent.
                Playlist loadedPlaylist = Radio78956_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: the service's track is mapped into the new list first,
                    // then the adapter is refreshed, which may start auto-play, and then the list
                    // is saved back to JSON.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (needPlaylistState)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerState();

                    if (audioService != null)
                    if (isServicePlaylistCurrent())
                    {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused)
                        {
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            }
            else
            if ("net.mivorio.dev260045.app408352.Radio78956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            }
            else
            if ("net.mivorio.dev260045.app408352.Radio78956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Expansion follows the same adoption steps as loading but does not save again,
                // because the expand request already asked the manager to save.
                boolean needPlaylistState         = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist))
                        needPlaylistState = true;
                }

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio78956_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (needPlaylistState)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else
            if ("net.mivorio.dev260045.app408352.Radio78956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("net.mivorio.dev260045.app408352.Radio78956.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws on an unknown status name; a save or load error is silently
                    // accepted, and only an expansion error hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A swatch colour of -1 leaves the controls background unchanged, while the text colour always
     * goes through applyToolbarColor, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarSwatchTextColor)
    {
        if (toolbarSwatchColor != -1)
        {
            this.toolbarColor = toolbarSwatchColor;

            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null)
                playerLayout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(toolbarSwatchTextColor);
    }

    /**
     * Builds the player controls and list, restores dialog and title state, reads the auto-play
     * request, and then loads, expands or directly builds the playlist depending on the manager's
     * state and the track resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78956_activity_title);

        // The controls stub is inflated with the radio layout; with NO_ID the inflated root keeps
        // the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stubbed = viewStub.inflate();
            if (stubbed == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list view must exist in audio_main, because it is dereferenced without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameResId(this);

        boolean dialogCreated = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo   = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad6Html      = savedInstanceState.getString("LastBad7Html");
            pendingTrack    = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrack means the info lookup dialog was showing, and this forces a
            // fresh playlist load below.
            if (pendingTrack != null)
                dialogCreated = true;

            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle"      );
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum"      );
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist"     );
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear"       );
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast"  );
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction   = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        if (startIntent != null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; the result
        // arrives through the receiver registered in onStart. A fresh start still works out
        // whether the list can be expanded.
        if (Radio78956_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                int trackArrayRes   = R.array.Radio78956_track_files;
                int trackTypeRes    = R.array.Radio78956_track_types;

                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, trackTypeRes, trackArrayRes);
            }

            if (Radio78956_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78956_track_types, R.array.Radio78956_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The cached JSON is accepted for up to a day: 24 × 60 × 60 × 1000 = 86,400,000
                // ms. A showing info dialog or lookup forces 0, so a fresh load is requested.
                long maxAgeMilliSecs = ((showingTrackInfo) || dialogCreated) ? 0L : (24L * 60L * 60L * 1000L);
                startPlaylistLoad(maxAgeMilliSecs);
            }
            else
            {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio78956/radio_playlist_408352_260045_78956";

                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio78956_track_files, R.array.Radio78956_track_titles, R.array.Radio78956_track_descriptions, R.array.Radio78956_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = Radio78956.this.getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 starts the controls with the theme colour until a toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * File names handed to the cache service when it connects.
     */
    private static final String    CACHE_INFO_FILENAME = "audio_cache.dat";
    private static final String    PLAYLIST_FILENAME   = "Radio78956_cache.dat";

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so pausing or stopping ends the loop after one more update. A position of -1 shows
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int time = audioService.getPosition();
                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        String timeText = formatTime(time);
                        setTimeText(timeText);
                    }
                    else
                    {
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else
                {
                    int time = audioService.getPosition();
                    if (time != -1)
                    {
                        String timeText = formatTime(time);
                        setTimeText(timeText);
                    }
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    private int rotation = -1;

    /**
     * Cancels any running info lookup and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving the scroll row on every pause lets refreshAdapter return to it after recreation.
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Completes the ringtone chain after the storage permission prompt, using the recorded row and
     * the type mapped from the request code. A denial or empty result does nothing, and the
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQ_RINGTONE_PERMISSION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionResultCode, 1);
                break;
            }

            case REQ_NOTIFICATION_PERMISSION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionResultCode, 2);
                break;
            }

            case REQ_ALARM_PERMISSION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionResultCode, 4);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionResultCode  = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this teardown is a configuration change; onPause clears the mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * For expandable playlists, the manager's stored status decides the reload on return: EXPANDED
     * expands again, SAVED reloads with a one-day maximum age, and any other status reloads
     * nothing.
     */
    @Override
    protected void onRestart()
    /* Called after stopped, prior to starting again */
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onRestart();

            PlaylistStatus status = Radio78956_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMilliSecs = 24L * 60L * 60L * 1000L;
                startPlaylistLoad(maxAgeMilliSecs);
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

    /**
     * Saves the dialog state, titles and flags that onCreate restores; the info dialog's scroll
     * offset is read from the view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending lookup is saved, so a restored non-null pendingTrack reliably means the
        // progress dialog was up.
        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        savedInstanceState.putString("LastBad7Html", lastBad6Html);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo );

        if (showingTrackInfo)
        if (trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString( "TrackInfoTitle"       , trackInfoTitle);
        savedInstanceState.putString( "TrackInfoAlbum"       , trackInfoAlbum);
        savedInstanceState.putString( "TrackInfoArtist"      , trackInfoArtist);
        savedInstanceState.putString( "TrackInfoYear"        , trackInfoYear);
        savedInstanceState.putString( "TrackInfoShoutcast"   , trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription" , trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction"  , needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",  playlistExpandable  );

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service with a START intent unless a bind exists or
     * is in flight, and registers each receiver only when it is not already registered.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", (Uri) null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78956.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // audioService may still hold the reference from an earlier bind here, so the UI can
        // refresh before the new connection completes.
        updatePlayerState();
    }

    /**
     * Stops the blink and the progress polling and saves an expandable playlist unless the manager
     * is busy saving or expanding. It then cancels the cache sync, unbinds the service,
     * unregisters every receiver and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (blinkHelper != null)
        if (timeCurrentView != null)
        {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);

        if (playlistExpandable)
        if (!Radio78956_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound   = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Shows share as an always-visible action when enabled; keeps the refresh action only when it
     * is needed and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;

        if (shareVisible)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        item = null;

        if (needRefreshAction)
        {
            item = menu.findItem(R.id.refresh);
            refreshItem = item;

            if (startProgressOnReady)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles stop, repeat, shuffle, current-track, share and refresh. The shuffle items leave
     * pickerResult false, so the superclass also sees them, as it does any unhandled item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean pickerResult = false;

        int itemId = item.getItemId();

        if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent    serviceIntent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                startService(serviceIntent);
            }
            pickerResult = true;
        }
        else
        if (itemId == R.id.repeat_mode_off)
        {
            // Repeat choices need a playlist; without one they fall through to the superclass.
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                pickerResult = true;
            }
        }
        else
        if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                pickerResult = true;
            }
        }
        else
        if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                pickerResult = true;
            }
        }
        else
        if (itemId == R.id.shuffle_mode_off)
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            pickerResult = false;
        }
        else
        if (itemId == R.id.shuffle_mode_on)
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            pickerResult = false;
        }
        else
        if (itemId == R.id.goto_current_track)
        {
            // Going to the current track only shows a toast here.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            pickerResult = true;
        }
        else
        if (itemId == R.id.share)
        {
            // The share text is taken from the service's now-playing text and current URL while it
            // is active, otherwise from the playlist's current item, and finally from the app name
            // when both give nothing.
            String text = "";

            if ((audioService != null) && audioService.isActive())
            {
                String currentTitle = audioService.getNowPlayingText();
                if ((currentTitle != null) && (currentTitle.length() > 0))
                {
                    if (!currentTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, currentTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null)
                if (currentItem.hasUrl())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.url;
                }
            }
            else
            if (playlist != null)
            if (playlist.getCurrentIndex() != -1)
            {
                AudioItem currentItem = playlist.getCurrentItem();
                text = buildListeningText(currentItem);
            }

            if (text.length() == 0)
                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            this.startActivity(intent);

            pickerResult = true;
        }
        else
        if (itemId == R.id.refresh)
        {
            // Refresh saves the scroll row before expanding, so the rebuilt list can scroll back
            // to it.
            savePlaylistState();
            expandPlaylist();

            String eventName = getEventName();
            String activityName = getActivityTitleForAnalytics();

            pickerResult = true;
        }

        if (!pickerResult)
            return super.onOptionsItemSelected(item) ? true : false;
        return true;
    }

    /**
     * Creates the info dialog, whose OK and cancel both clear showingTrackInfo, and the
     * indeterminate lookup dialog, whose cancel stops the task and removes the dialog so the next
     * showDialog creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case SHOWING_TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which )
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel( final DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

                break;
            }

            case GETTING_TRACK_INFO_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling with no running task leaves the dialog registered, so its
                        // cached instance is reused next time.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }
        }

        if (dialog != null)
            return dialog;

        return super.onCreateDialog(id);
    }

    /**
     * True for a non-null URL that differs from lastBad6Html; null returns false, which sends a
     * live stream to the empty-info path.
     */
    private boolean isNewTrackHtml( String html )
    {
        if ((html != null) && !html.equals(lastBad6Html))
            return true;
        return false;
    }

    /**
     * Takes a lookup result from any thread, clears the pending lookup and posts to the main
     * handler to swap the progress dialog for the info dialog. A song title is added after a blank
     * line; for example, item "Station" with song "Tune" gives "Station", an empty line, then
     * "Tune". Stream statistics fill the shoutcast section.
     */
    void showTrackInfoTask(final AudioItem item, final TrackInfo2 loadResult)
    {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null)
        handler.post
        (
            new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcast;

                    // A null result, or the TrackInfo2.empty() instance itself, gives a title-only
                    // dialog with no statistics.
                    if ((loadResult != null) && (loadResult != TrackInfo2.empty()))
                    {
                        String crlf = System.getProperty("line.separator");

                        if (loadResult.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + crlf;
                            trackInfoTitle += crlf + loadResult.getSongTitle();
                        }
                        else
                            trackInfoTitle = item.title;

                        shoutcast  = getString((loadResult.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += crlf + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners);
                        shoutcast += crlf + getString(R.string.metadata_peak_listeners, loadResult.peakListeners);
                        shoutcast += crlf + getString(R.string.metadata_max_listeners, loadResult.maxListeners);
                        shoutcast += crlf + getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast   = shoutcast;
                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist      = "";
                    trackInfoAlbum       = "";
                    trackInfoYear        = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(SHOWING_TRACK_INFO_DIALOG);

                    isNewTrackHtml(item.url);
                }
            }
        );
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the fields and
     * hides the heading, divider and text together when a field is empty. For the lookup dialog it
     * starts the background task matching the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case SHOWING_TRACK_INFO_DIALOG:
            {
                // The fields are applied only while the dialog is meant to be showing and its view
                // has been inflated.
                if (!showingTrackInfo)
                    break;
                if (trackInfoView == null)
                    break;

                TextView textView;
                View lineView;
                View heading;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                int visibility;

                heading    = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    visibility = View.VISIBLE;
                    if (heading != null)
                        heading.setVisibility(visibility);
                    if (lineView != null)
                        lineView.setVisibility(visibility);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (heading != null)
                        heading.setVisibility(visibility);
                    if (lineView != null)
                        lineView.setVisibility(visibility);
                    if (textView != null)
                        textView.setVisibility(visibility);
                }

                heading    = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    visibility = View.VISIBLE;
                    if (heading != null)
                        heading.setVisibility(visibility);
                    if (lineView != null)
                        lineView.setVisibility(visibility);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (heading != null)
                        heading.setVisibility(visibility);
                    if (lineView != null)
                        lineView.setVisibility(visibility);
                    if (textView != null)
                        textView.setVisibility(visibility);
                }

                heading    = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    visibility = View.VISIBLE;
                    if (heading != null)
                        heading.setVisibility(visibility);
                    if (lineView != null)
                        lineView.setVisibility(visibility);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (heading != null)
                        heading.setVisibility(visibility);
                    if (lineView != null)
                        lineView.setVisibility(visibility);
                    if (textView != null)
                        textView.setVisibility(visibility);
                }

                heading    = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    visibility = View.VISIBLE;
                    if (heading != null)
                        heading.setVisibility(visibility);
                    if (lineView != null)
                        lineView.setVisibility(visibility);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (heading != null)
                        heading.setVisibility(visibility);
                    if (lineView != null)
                        lineView.setVisibility(visibility);
                    if (textView != null)
                        textView.setVisibility(visibility);
                }

                heading    = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    visibility = View.VISIBLE;
                    if (heading != null)
                        heading.setVisibility(visibility);
                    if (lineView != null)
                        lineView.setVisibility(visibility);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(visibility);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after the new text is laid out;
                            // scrolling now would be clamped to the old content height.
                            scrollView.post(new Runnable(){
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (heading != null)
                        heading.setVisibility(visibility);
                    if (lineView != null)
                        lineView.setVisibility(visibility);
                    if (textView != null)
                        textView.setVisibility(visibility);
                }

                break;
            }

            case GETTING_TRACK_INFO_DIALOG:
            {
                // Because this runs every time the dialog is shown, a dialog recreated from saved
                // state restarts the lookup from the saved pendingTrack.
                if (pendingTrack != null)
                {
                    final AudioItem audioItem = pendingTrack;

                    // A live stream whose URL equals lastBad6Html skips the network query and
                    // shows the empty info at once.
                    if (audioItem.trackType.isLiveStream())
                    {
                        if (isNewTrackHtml(audioItem.url))
                        {
                            pendingTrack = audioItem;

                            StreamInfoTask2.ResultCallback listener = new Radio78956StreamInfoCallback(this, audioItem);

                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            pendingTask = task;
                            task.execute(audioItem.url);
                        }
                        else
                            showTrackInfoTask(audioItem, TrackInfo2.empty());
                    }
                    else
                    {
                        pendingTrack = audioItem;

                        TrackInfoListener listener = new Radio78956TagInfoListener(this, audioItem);

                        // Assets are opened through the AssetManager under the playlist folder;
                        // for example, folder "music" and URL "a.mp3" open "music/a.mp3". A
                        // failure clears the pending state and posts a blank info dialog.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;

                            try
                            {
                                String path = audioItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder))
                                    path = folder + "/" + path;

                                AssetFileDescriptor assetFd = this.getAssets().openFd(path);
                                task.execute(assetFd);
                            }
                            catch (IOException ex )
                            {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;

                                if (handler != null)
                                {
                                    handler.post(new Radio78956BlankTrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            // Any other item has its URL read by StreamInfoTask, with the same tag
                            // listener.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;

                            String audioOrPageUrl = audioItem.url;

                            task.execute(audioOrPageUrl);
                        }
                    }
                }
                else
                if (handler != null)
                {
                    // With no pending track, an error runnable is posted instead of starting a
                    // lookup.
                    handler.post(new Radio78956TrackInfoErrorRunnable(this));
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView()
    {
        // Supplies the main layout to the base activity's content setup.
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty override without a call to super, so the base class receives nothing when the user
     * leaves.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics use the activity title resource, with "Radio" as the type.
        return getString(R.string.Radio78956_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

}
