/*
 * Presents a list of radio tracks in a RecyclerView, drives playback through a bound AudioService,
 * and keeps the list in step with a playlist manager service and an audio cache service. onStart
 * binds the audio service and registers local broadcast receivers. Their callbacks reconcile the
 * shared playlist field with the service's list and refresh the controls. onStop saves an
 * expandable playlist, unbinds and unregisters. The playlist is either built directly from
 * resource arrays or loaded and expanded by the manager, and each manager broadcast swaps in the
 * manager's current playlist. The track info lookup runs through a progress dialog whose
 * preparation starts the metadata task, and sound assignment passes the write-settings and storage
 * permission checks before the item goes to SetRingtoneService.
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
 * Serves as the click listener for the play, pause and stop buttons, and as both the item-click
 * and the context-menu listener for the playlist rows; refreshPlaylistView passes this instance to
 * the PlaylistAdapter in those roles.
 */
public class Radio78994 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Context-menu group ids: onContextItemSelected dispatches on the group, while the menu item
     * id carries the playlist position. In this class, onCreateItemContextMenu adds entries only
     * for the ringtone, notification, alarm, share and track info groups.
     */
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_PIN = 12;
    private static final int MENU_GROUP_UNPIN = 13;
    private static final int MENU_GROUP_CACHE_PLAY = 14;
    private static final int MENU_GROUP_CACHE_SHUFFLE = 15;
    private static final int MENU_GROUP_CACHE_PAUSE = 16;
    private static final int MENU_GROUP_CACHE_STOP = 17;
    private static final int MENU_GROUP_CACHE_REMOVE = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Request codes shared by the runtime storage-permission request and by pendingRequestCode;
     * handleSoundPermission and onRequestPermissionsResult each map them to the matching
     * RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult resumes the parked sound assignment when it sees this code.
     */
    private static final int REQUEST_SYSTEM_SETTINGS_PERMISSION = 50;
    /**
     * Ids for the managed dialogs. showDialog creates each one once through onCreateDialog and
     * then runs onPrepareDialog on every show, which is where the track info is filled in and the
     * lookup is started.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * File name the playlist manager uses for save, load and expand requests, and for the load
     * intent attached to cache downloads.
     */
    private static final String PLAYLIST_FILENAME = "Radio78994_playlist.json";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; the stored key strings
     * are independent of the constant names.
     */
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH = "NeedRefreshAction";
    private static final String STATE_STATUS = "StatusText";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Preferences file for the shuffle and repeat modes. The list scroll position and the player
     * state go to getPreferences instead, which is a separate per-activity file.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app408352.AudioActivity";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, well within int range; passed to loadPlaylist as the
     * maximum age of a stored playlist.
     */
    private static final int DEFAULT_PLAYLIST_TIMEOUT_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    private int toolbarColor;
    private String statusText;
    private static boolean ready = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable delegates
     * to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set from the binder's serviceReference when the connection is made and cleared in onDestroy;
     * the reference can be null, so callers test it before use.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; while it is null, the cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background cache-state pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver is created and registered in onStart only when null, and is unregistered and
     * nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken in onCreate; all three receivers register with it, so they hear only broadcasts sent
     * through the app's local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means not read yet; onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppTitle when share text falls back to the app title.
     */
    int accentColor = -1;
    // Track Info
    private View trackInfoView;
    /**
     * Contents of the track info dialog, kept in fields so that onPrepareDialog can fill the view
     * and onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Lookup currently running for pendingTrackItem. It is cancelled by the progress dialog's
     * cancel listener and in onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * Item whose info is being fetched. It is parcelled into the saved state so that the restored
     * progress dialog can start the lookup again in onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared by isNewHtml to skip repeated stream lookups for the same address; volatile so that
     * a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe an expandable playlist; it decides whether the
     * manager loads, expands and saves the list.
     */
    private boolean playlistExpandable;
    private boolean playOnLoad; // Whether playback should start automatically when playlist loads
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, held only while needRefresh keeps it in the menu. It is null before the
     * menu exists, which makes startRefreshSpinner defer through progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request that arrived before refreshItem existed; onCreateOptionsMenu
     * honours it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be populated. onPrepareDialog returns early when it
     * is false, and the OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. After onServiceConnected reconciles the lists, it can be the
     * same object as the service's playlist, in which case index and state changes are shared.
     */
    private Playlist playlist;
    /**
     * Request code and track position parked while the write-settings screen or a permission
     * dialog is open; -1 means nothing is pending. pendingRingtoneType receives the position
     * argument.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private CacheLoader cacheSession;
    /**
     * Refreshed from PodcastPreferences in onStart; the service intents and service field in this
     * class set player type 3 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A single Toast reused by showToast, so that a new message replaces the visible text rather
     * than queueing another toast.
     */
    private Toast toast = null;
    /**
     * Default tints until applyTheme replaces them with theme or toolbar swatch colours.
     */
    private int toolbarTint = 0xDFFFFFFF;
    private int controlTint = 0xDFFFFFFF;
    /**
     * serviceBinding stops onStart from calling bindService again while a bind is outstanding;
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     * showTrackInfo and the lookup failure paths post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured near the end of onCreate; -1 until then.
     */
    private int rotation = -1; // display rotation when starting activity
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is consumed (reset to -1) by
     * the first attempt in onServiceConnected or refreshPlaylistView that has both a playlist and
     * the service.
     */
    private int autoPlayTrack = -1; // track number to play when (re)loading playlist

    /**
     * Receives the AudioService binder after bindService is called from onStart or from playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder, and its serviceReference may yield null, which
            // the following checks allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Brings the controls up to date first; updatePlaybackUi does nothing unless the
            // service is playing this list.
            updatePlaybackUi();

            // The blinker is stopped in onStop, so a paused track of this list starts blinking
            // again on reconnection.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }
            // Reconciles the two lists. When the service holds a non-empty list that sameAs ours,
            // the activity adopts the service's instance so both share one current index and
            // state. When the service has none or an empty one, ours is handed over. A non-empty
            // unrelated list is left in the service untouched.
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.sameAs (svcPlaylist))
                    {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        // The adapter is created by refreshPlaylistView and may still be absent
                        // here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist (playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // A launch request takes priority over playOnLoad. It plays only when the service
                // is stopped, or paused on a different list, and is consumed either way. Example:
                // AutoPlayTrack 2 while the service is paused on this same list leaves playback
                // paused and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.sameAs (audioService.getPlaylist())))
                        playTrack (autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                    return;
                }
                // Otherwise a pending play-on-load request starts from the first track without
                // checking the service state.
                if (playOnLoad)
                {
                    playTrack (0);
                    playOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder and sets the service's cache file names each time it
     * connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCacheFile("audio_cache.dat");
            cacheService.setPlaylistCacheFile("Radio78994_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Disconnection also drops cacheSession; cacheService itself stays referenced.
            cacheSession = null;
        }
    };

    // Toggles the time view to make it blink
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // timeView stays null until setTimeText has found the view, and ticks are skipped
            // until then.
            if (timeView != null)
            {
                if (blinkVisible)
                    timeView.setVisibility (View.VISIBLE);
                else
                    timeView.setVisibility (View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling clock. Each run shows the service position, then posts itself again after
     * 1000 ms only while the service is playing, so the chain ends on pause or stop.
     * updatePlaybackUi and onStop remove pending posts so that two chains do not overlap.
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
                    // Update seekbar progress
                    int position = audioService.getPosition();
                    // -1 is treated as no position and shown as 0:00 rather than formatted.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        // Update time text view
                        String timeString = TimeFormatter.format(position);
                        setTimeText(timeString);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        // Update time text view
                        setTimeText("0:00");
                    }

                    // Keep ticking away at one-second delays till the track finishes
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Radio78994.this.progressUpdater, 1000);
                }
                else
                {
                    // Without a seek bar only the text is updated, and the repost is made on
                    // timeView instead.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        // Update time text view
                        String timeString = TimeFormatter.format(position);
                        setTimeText(timeString);
                    }
                    else
                    {
                        // Update time text view
                        setTimeText("0:00");
                    }

                    // Keep ticking away at one-second delays till the track finishes
                    if (audioService.isPlaying())
                        timeView.postDelayed(Radio78994.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the storage-permission answer for a sound request; pendingRingtoneType holds the
     * track position stored by handleSoundPermission. An empty grantResults array, as after an
     * interrupted request, counts as a refusal. The parked values are cleared for every request
     * code.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Handle file save permission results
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Builds a row's context menu with the row position as every item id, which
     * onContextItemSelected reads back. Nothing is added for an invalid position, and a null item
     * gets the generic title and no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex (position))
        {
            AudioItem item = playlist.itemAt (position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled)
            {
                // A ringtone entry additionally needs telephony; on devices reporting no phone
                // type it is left out.
                if (hasPhoneService())
                {
                    menu.add (MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                menu.add (MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add (MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add (MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes context-menu selections by group. The item id is the row position, so -1 goes to the
     * base class. Groups that fall through with break still reach the final return true, so a
     * disabled entry is consumed rather than passed on.
     */
    @Override
    public boolean onContextItemSelected (MenuItem menuItem)
    {
        Intent popupIntent;
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            case MENU_GROUP_RINGTONE: // Set as ringtone
                if (ringtoneEnabled)
                {
                    // Write-settings access is checked first; canWriteSettings is always true
                    // below API 23. Otherwise the request is parked and resumed in
                    // onActivityResult when the settings screen returns.
                    if (canWriteSettings())
                        handleSoundPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                    return true;
                }
                break;

            case MENU_GROUP_NOTIFICATION:  // Save as notification
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        handleSoundPermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);

                    return true;
                }
                break;

            case MENU_GROUP_ALARM:    // Save as alarm
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        handleSoundPermission(REQUEST_PERMISSION_SET_ALARM, position);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, position);

                    return true;
                }
                break;

            case MENU_GROUP_SHARE:   // Share
                if (shareEnabled)
                {
                    // Share text comes from listeningTextFor, with the app title substituted when
                    // that text is empty.
                    popupIntent = null;
                    if (playlist != null)
                    {
                        AudioItem info = playlist.itemAt(position);
                        if (info != null)
                        {
                            String title = listeningTextFor(info);
                            if (title.length () == 0)
                                title = getString(R.string.listening_to, AppInfo.getAppTitle(Radio78994.this, accentColor));
                            popupIntent = new Intent(Intent.ACTION_SEND);
                            popupIntent.setType("text/plain");
                            popupIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast.makeText(Radio78994.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Radio78994.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (popupIntent != null)
                    {
                        startActivity(popupIntent);
                        return true;
                    }
                }
                break;

            // The lookup is not started here. pendingTrackItem is stored and the progress dialog
            // is shown, and onPrepareDialog for that dialog starts the matching task. The
            // selection is consumed even when the playlist or item is missing.
            case MENU_GROUP_TRACK_INFO: // Track info
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.itemAt (position);
                    if (item != null)
                    {
                        item.stream.isLive();
                        this.pendingTrackItem = item;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Download-then-play is offered only for items with a URL that are not live streams. A
            // PLAY intent for this position is wrapped in a PendingIntent and handed to the cache
            // service together with the download request.
            case MENU_GROUP_CACHE:
                if (this.playlist != null)
                {
                    Intent intent;
                    AudioItem item = this.playlist.itemAt(position);
                    if (item != null && item.hasUrl() && !item.stream.isLive())
                    {
                        // A fresh id is used as each PendingIntent's request code. PendingIntents
                        // that differ only in their extras would otherwise match and reuse one
                        // another.
                        int notificationId = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        intent = new Intent ("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra ("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                        intent.putExtra ("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            intent.putExtra ("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra ("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio78994_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra ("net.mivorio.dev260045.app408352.extra.TITLE", title);

                        // Carries a load request for this activity's playlist file as a second
                        // PendingIntent alongside the play intent, with its own fresh request
                        // code.
                        Intent loadIntent = Radio78994_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra ("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent  pi = PendingIntent.getService(this, notificationId, intent, 0);
                        // A null PendingIntent is reported as an audio service failure, and the
                        // selection is consumed.
                        if (pi != null)
                        {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the URL, AUTOPLAY true and the same play PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.download (item.url, false, true, pi);
                            }
                            else
                            {
                                intent = new Intent ("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra ("net.mivorio.dev260045.app408352.extra.FROM_URI", item.url);
                                intent.putExtra ("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                intent.putExtra ("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", pi);
                                this.startService (intent);
                            }
                        }
                        else
                        {
                            String message = getString (R.string.error_unable_to_start_audio_service);
                            Toast.makeText (this, message, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        analyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Pinning downloads a non-live item without any play request; an unbound cache service
            // gets a DOWNLOAD intent with AUTOPLAY false.
            case MENU_GROUP_PIN:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.itemAt(position);
                    if (item != null && item.hasUrl() && !item.stream.isLive())
                    {
                        if (cacheService != null)
                            cacheService.downloadFile (item.url);
                        else
                        {
                            Intent intent = new Intent ("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra ("net.mivorio.dev260045.app408352.extra.FROM_URI", item.url);
                            intent.putExtra ("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service; without one the selection falls through to
            // the final return true and nothing happens.
            case MENU_GROUP_UNPIN:
                if (this.playlist != null && cacheService != null)
                {
                    AudioItem item = this.playlist.itemAt (position);
                    if (item == null)
                        return true;
                    cacheService.cancelDownload (item.url);
                    return true;
                }
                break;

            // Pause, stop and remove act on the service only when it plays this very list and the
            // position is selectable; otherwise the selection is consumed without effect.
            case MENU_GROUP_CACHE_PAUSE:
                if (audioService != null && this.playlist != null)
                {
                    boolean current = this.playlist.sameAs(audioService.getPlaylist());
                    if (current && this.playlist.isSelectable(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                return true;

            // Play and shuffle both start the chosen row through playTrack.
            case MENU_GROUP_CACHE_PLAY:
            case MENU_GROUP_CACHE_SHUFFLE:
                this.playTrack (position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case MENU_GROUP_CACHE_STOP:
                if (audioService != null && this.playlist != null)
                {
                    boolean current = this.playlist.sameAs (audioService.getPlaylist());
                    if (current && this.playlist.isSelectable (position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        popupIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService (popupIntent);
                    }
                }
                return true;

            // For the list the service is playing, the service position is reset as well as the
            // stored cache progress. For any other list only the cache progress is reset, and only
            // when the cache service is bound. The adapter is redrawn when anything changed.
            case MENU_GROUP_CACHE_REMOVE: // Release this item from the cache
                if (audioService != null && this.playlist != null)
                {
                    boolean changed = false;
                    boolean current = this.playlist.sameAs (audioService.getPlaylist());
                    if (current && this.playlist.isSelectable (position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (cacheService != null)
                            cacheService.setProgress (this.playlist.getEntry (position), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress (this.playlist.getEntry (position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter ad = recyclerView.getAdapter();
                        if (ad != null)
                            ad.notifyDataSetChanged();
                    }
                }
                return true;

            // Deletion uses the bound cache service when present, or else a DELETE intent to
            // AudioCacheService.
            case MENU_GROUP_CACHE_DELETE:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.itemAt (position);
                    if (item != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(item.url);
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
                            intent.putExtra ("net.mivorio.dev260045.app408352.extra.FROM_URI", item.url);
                            this.startService (intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected (menuItem);
        }
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the toolbar menu. The share item is forced into the bar when showShareAction is set
     * and removed otherwise. The refresh item is kept only when needRefresh is set, and a spinner
     * request that arrived before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Set up toolbar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            // Set up share action
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem (R.id.share);

        // Get progress item
        if (needRefresh)
        {
            // Kept so that startRefreshSpinner and stopRefreshSpinner can expand and collapse it
            // later.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            // Cleared so that later spinner requests are deferred through progressWhenReady
            // instead of being applied to a removed item.
            refreshItem = null;
            menu.removeItem (R.id.refresh);
        }

        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Handles the toolbar items; anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh: the visible list position and the playback state are saved first, then the
            // manager rebuilds the playlist from the resource arrays while the spinner runs.
            case R.id.refresh:
            {
                // Save playlist state to ensure the playlist manager can restore it after the refresh
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }

            // The repeat items need a playlist; without one they are passed to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            // Share text prefers the service: the listening_to string formatted with the
            // now-playing text, then a space and the current item's URL. Without a service track
            // it uses the playlist's current item, and with nothing at all it uses the app title.
            // Example: now-playing text "Song" and URL "u" give listening_to for "Song", a space,
            // then "u".
            case R.id.share:
            {
                // Generate full "listening to" string
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a title, so in that case only the
                    // URL is contributed.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals (getString (R.string.no_track)))
                        listeningTo = getString (R.string.listening_to, trackTitle);
                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.hasUrl())
                    {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += info.url;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                {
                    listeningTo = listeningTextFor (playlist.currentItem());
                }

                if (listeningTo.length () == 0)
                    listeningTo = getString (R.string.listening_to, AppInfo.getAppTitle(Radio78994.this, accentColor));

                Intent sendIntent = new Intent (Intent.ACTION_SEND);
                sendIntent.setType ("text/plain");
                sendIntent.putExtra (Intent.EXTRA_TEXT, listeningTo);
                startActivity (sendIntent);
                break;
            }

            // After the order is changed, handled stays false, so the base class also receives
            // these items.
            case R.id.shuffle_mode_off:
                setPlaylistOrder (Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistOrder (Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
            {
                // Stop is forwarded only while the service reference is set; without it nothing
                // happens.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            default:
                handled = false;
                break;
        }
        // Unhandled items return the base class's answer.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Overridden without calling super, so nothing runs when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        this.playTrack (position);
        analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio78994_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Always returns "radio_event".
     */
    private static String analyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Receives a finished lookup and shows the track info dialog. The task references are cleared
     * first so a later recreation does not restart the lookup. The dialog work is posted to the
     * handler so it runs on the UI thread whichever thread calls this.
     */
    void showTrackInfo (final AudioItem track, final TrackInfo2 info)
    {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post (new Runnable()
            {
                @Override
                public void run()
                {
                    Radio78994.this.removeDialog (DIALOG_GETTING_TRACK_INFO);

                    // Prepare info text
                    String genre = "";
                    // TrackInfo2.empty() is compared by reference, so only that instance counts as
                    // no info.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String trackTitle;
                        String eol = System.getProperty("line.separator");
                        String description = info.description();
                        // With a description, the title becomes the track title, two line
                        // separators and the description. Example: title "News" and description
                        // "Live" give "News\n\nLive" where the separator is a newline.
                        if (description.length() > 0)
                            trackTitle = track.title + eol + eol + info.description();
                        else
                            trackTitle = track.title;
                        Radio78994.this.trackInfoTitle = trackTitle;
                        // online is an int flag; any non-zero value reads as online.
                        String status = Radio78994.this.getString (info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The stream statistics are joined line by line into the shoutcast
                        // section: status, current and unique listeners, peak, maximum, then
                        // bitrate.
                        genre = status + eol +
                            getString (R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                            getString (R.string.metadata_peak_listeners, info.peakListeners) + eol +
                            getString (R.string.metadata_max_listeners, info.maxListeners) + eol +
                            getString (R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                        Radio78994.this.trackInfoTitle = track.title;
                    Radio78994.this.trackInfoShoutcast = genre;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections.
                    Radio78994.this.trackInfoArtist = "";
                    Radio78994.this.trackInfoAlbum = "";
                    Radio78994.this.trackInfoYear = "";
                    Radio78994.this.trackInfoDescription = track.description;
                    // A new dialog starts at the top; the stored scroll offset serves only to
                    // restore the dialog after recreation.
                    Radio78994.this.trackInfoScrollY = 0;
                    Radio78994.this.showingTrackInfo = true;
                    Radio78994.this.showDialog (DIALOG_TRACK_INFO);

                    isNewHtml (track.url);
                }
            });
        }
    }

    /**
     * Creates each managed dialog once per activity instance. The track info view is kept in
     * trackInfoView so that onPrepareDialog can fill it and onSaveInstanceState can read its
     * scroll offset.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO: // Track Info
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate (R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle (R.string.track_info_dialog_title)
                    .setView (this.trackInfoView)
                    .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick (DialogInterface dialog, int id)
                        {
                            // OK and cancel both clear showingTrackInfo, so a recreated activity
                            // does not repopulate the dialog.
                            Radio78994.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener (new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            Radio78994.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: // Getting Track Info
                ProgressDialog progressDialog = new ProgressDialog (this);
                String message = getString (R.string.getting_track_info);
                progressDialog.setMessage (message);
                progressDialog.setIndeterminate (true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling stops the running task and clears the pending item, so
                        // nothing is restarted or shown afterwards.
                        if (Radio78994.this.metadataTask != null)
                        {
                            Radio78994.this.metadataTask.cancel (true);
                            Radio78994.this.metadataTask = null;
                            Radio78994.this.pendingTrackItem = null;
                            Radio78994.this.removeDialog (DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog (id);
                break;
        }
        return dialog;
    }

    // Called with the just-created Dialog to let you modify it as desired
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog (id, dialog);
        // Runs on every showDialog, including the automatic re-show of managed dialogs after
        // recreation, so both cases arrive here.
        switch (id) {
            case DIALOG_TRACK_INFO: // Track Info
                // Populate the track info dialog contents
                if (!this.showingTrackInfo  || trackInfoView == null)
                    return;
                // Each section below is a heading, a divider line and a text view. All three are
                // shown when the value is non-empty and set GONE otherwise, and any of them may be
                // missing from the layout.
                TextView sv;
                sv = (TextView)trackInfoView.findViewById (R.id.title_text);
                if (sv != null)
                {
                    String title = this.trackInfoTitle;
                    // A missing or empty title is replaced by the track_has_no_title text.
                    if (title == null || title.length() == 0)
                        title = getString (R.string.track_has_no_title);
                    sv.setText (title);
                }

                View headerView = trackInfoView.findViewById (R.id.artist_heading);
                View lineView = trackInfoView.findViewById (R.id.artist_line);
                sv = (TextView)trackInfoView.findViewById (R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility (View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility (View.VISIBLE);
                    if (sv != null)
                    {
                        sv.setText (this.trackInfoArtist);
                        sv.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility (View.GONE);
                    if (lineView != null)
                        lineView.setVisibility (View.GONE);
                    if (sv != null)
                        sv.setVisibility (View.GONE);
                }

                headerView = trackInfoView.findViewById (R.id.album_heading);
                lineView = trackInfoView.findViewById (R.id.album_line);
                sv = (TextView)trackInfoView.findViewById (R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility (View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility (View.VISIBLE);
                    if (sv != null)
                    {
                        sv.setText (this.trackInfoAlbum);
                        sv.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility (View.GONE);
                    if (lineView != null)
                        lineView.setVisibility (View.GONE);
                    if (sv != null)
                        sv.setVisibility (View.GONE);
                }

                headerView = trackInfoView.findViewById (R.id.year_heading);
                lineView = trackInfoView.findViewById (R.id.year_line);
                sv = (TextView)trackInfoView.findViewById (R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility (View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility (View.VISIBLE);
                    if (sv != null)
                    {
                        sv.setText (this.trackInfoYear);
                        sv.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility (View.GONE);
                    if (lineView != null)
                        lineView.setVisibility (View.GONE);
                    if (sv != null)
                        sv.setVisibility (View.GONE);
                }

                headerView = trackInfoView.findViewById (R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById (R.id.shoutcast_line);
                sv = (TextView)trackInfoView.findViewById (R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility (View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility (View.VISIBLE);
                    if (sv != null)
                    {
                        sv.setText (this.trackInfoShoutcast);
                        sv.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility (View.GONE);
                    if (lineView != null)
                        lineView.setVisibility (View.GONE);
                    if (sv != null)
                        sv.setVisibility (View.GONE);
                }

                headerView = trackInfoView.findViewById (R.id.description_heading);
                lineView = trackInfoView.findViewById (R.id.description_line);
                sv = (TextView)trackInfoView.findViewById (R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility (View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility (View.VISIBLE);
                    if (sv != null)
                    {
                        sv.setText (this.trackInfoDescription);
                        sv.setVisibility (View.VISIBLE);
                        // The scroll view is looked up only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // scrollTo is posted so it runs after the freshly set text is laid out
                            // and the saved offset can be reached.
                            scrollView.post (new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo (0, Radio78994.this.trackInfoScrollY);
                                }
                                });
                        }
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility (View.GONE);
                    if (lineView != null)
                        lineView.setVisibility (View.GONE);
                    if (sv != null)
                        sv.setVisibility (View.GONE);
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: // Getting Track Info
                // Starts the lookup for pendingTrackItem. Because onPrepareDialog also runs when
                // the managed dialog is restored, a lookup interrupted by recreation starts again
                // here.
                final AudioItem track = this.pendingTrackItem;
                if (track != null)
                {
                    // Live streams are queried for station statistics only when their address
                    // differs from lastBadHtml; a repeated address shows the item's own title and
                    // description at once.
                    if (track.stream.isLive())
                    {
                        // Only ping the info site if the HTML address is different to last time
                        if (isNewHtml (track.url))
                        {
                            // Stored again so that onSaveInstanceState parcels it while the task
                            // runs.
                            this.pendingTrackItem = track;
                            StreamInfoTask2.ResultCallback callback = new Radio78994TrackInfoResultCallback (this, track);

                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2 (callback);
                            Radio78994.this.metadataTask = streamInfoTask;
                            streamInfoTask.execute (track.url);
                            return;
                        }
                        this.showTrackInfo (track, TrackInfo2.empty());
                        return;
                    }
                    // Other items get their info from the file itself: packaged assets through
                    // AssetInfoTask, and everything else through StreamInfoTask on the URL.
                    this.pendingTrackItem = track;
                    TrackInfoListener callback = new Radio78994TrackInfoLoadListener (this, track);
                    if (track.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask (callback);
                        this.metadataTask = assetInfoTask;
                        try
                        {
                            String fileUrl = track.url;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "tracks" and URL "a.mp3" open "tracks/a.mp3"; a null or empty folder
                            // leaves "a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals (folder))
                                fileUrl = folder + "/" + fileUrl;
                            AssetFileDescriptor afd = getAssets().openFd (fileUrl);
                            assetInfoTask.execute (afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // progress dialog gives way to the item's title and description.
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post (new TrackInfoFallbackTask (this, track));
                            }
                        }
                        return;
                    }
                    StreamInfoTask streamInfoTask = new StreamInfoTask (callback);
                    this.metadataTask = streamInfoTask;
                    streamInfoTask.execute (track.url);
                    return;
                }
                else
                {
                    // Without a pending item, the failure task is posted instead of starting any
                    // lookup.
                    if (handler == null)
                        return;
                    handler.post (new Radio78994TrackInfoFailureTask (this));
                }
                break;
        }
    }

    /**
     * Returns false for a null address and for one equal to lastBadHtml. While lastBadHtml is
     * null, every non-null address counts as new.
     */
    private boolean isNewHtml (String html)
    {
        if (html == null || html.equals (this.lastBadHtml))
            return false;
        return true;
    }

    @Override
    public void onClick (View v)
    {
        Intent buttonIntent;
        if (v == null)
            return;
        // Dispatches the control buttons and the shuffle and repeat indicators by view id.
        int id = v.getId();

        switch (id)
        {
            case R.id.play:
            {
                // Start playback service with any existing playlist
                if (audioService != null)
                {
                    // Play hands this list to the service and passes its current index, which can
                    // be -1 when no item is current; 0 is sent only when there is no playlist.
                    audioService.setPlaylist (this.playlist);
                    audioService.playerType = 3;

                    buttonIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (this.playlist != null)
                    {
                        index = this.playlist.currentIndex();
                    }
                    buttonIntent.putExtra ("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
                    buttonIntent.putExtra ("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    this.startService (buttonIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause:
                if (audioService != null)
                {
                    buttonIntent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService (buttonIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    buttonIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService (buttonIntent);
                }
                break;

            case R.id.prev:
                // Previous and next move only the local cursor and redraw the list when the
                // service is not playing this list; otherwise they are forwarded to the service.
                if (!isPlayingThisPlaylist())
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter ad = recyclerView.getAdapter();
                        if (ad != null)
                            ad.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    buttonIntent = new Intent (audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService (buttonIntent);
                }
                break;

            case R.id.next:
                if (!isPlayingThisPlaylist())
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter ad = recyclerView.getAdapter();
                        if (ad != null)
                            ad.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    buttonIntent = new Intent (audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService (buttonIntent);
                }
                break;

            case R.id.indicator_shuffle:
            {
                // Toggles between sequential and shuffle, persists the choice and confirms it with
                // a toast.
                Playlist.ShuffleMode order = getPlaylistOrder();
                if (order == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistOrder (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
                else
                    setPlaylistOrder (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
                break;
            }

            case R.id.indicator_repeat:
            {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                // playlist or mode counts as OFF.
                Playlist.RepeatMode mode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                        setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode (Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    private void updatePlaybackUi()
    {
        // Refreshes the title, time and buttons, but only while the service plays this list.
        if (audioService != null && isPlayingThisPlaylist())
        {
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack)
            {
                // The title is set only when titleView is null, which is how playTrack and onStop
                // force the now-playing text to be written again.
                if (titleView == null)
                    setTitleText (audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String timeString;
                if (position != -1)
                {
                    timeString = TimeFormatter.format(position);
                }
                else
                {
                    timeString = "0:00";
                }
                setTimeText (timeString);
                // Any pending tick is removed before a new one is posted, so this call leaves at
                // most one progressUpdater chain.
                if (timeView != null)
                    timeView.removeCallbacks (progressUpdater);
                if (audioService.isPlaying() && timeView != null)
                    timeView.postDelayed (progressUpdater, 1000);
            }
            else
            {
                setTimeText ("0:00");
            }
            updatePlayButtons (audioService.isPlaying());
        }
    }

    private void updatePlayButtons (boolean playing)
    {
        // Pause replaces play only when the service is playing this list; both buttons are looked
        // up lazily.
        boolean playingThisActivity = playing && isPlayingThisPlaylist();

        // Display the correct set of buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById (R.id.play);
        if (playButton != null)
        {
            if (playingThisActivity)
                playButton.setVisibility (View.GONE);
            else
                playButton.setVisibility (View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById (R.id.pause);
        if (pauseButton != null)
        {
            if (playingThisActivity)
                pauseButton.setVisibility (View.VISIBLE);
            else
                pauseButton.setVisibility (View.GONE);
        }
    }

    private void savePlaylist()
    {
        // The playlist is handed to the manager through its static setCurrentPlaylist before the
        // SAVE service starts, so the manager holds it when the request runs.
        Intent intent = new Intent ("net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.action.SAVE", null, this, Radio78994_PlaylistManager.class);
        intent.putExtra ("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio78994_PlaylistManager.setCurrentPlaylist (this.playlist);
        startService (intent);
    }

    private void loadPlaylist (long maxAgeMillis)
    {
        // Asks the manager for the stored playlist, no older than maxAgeMillis. The answer comes
        // back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent ("net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.action.LOAD", null, this, Radio78994_PlaylistManager.class);
        intent.putExtra ("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra ("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService (intent);
    }

    private void expandPlaylist()
    {
        // Rebuilds the playlist from the four track resource arrays. A template with this
        // activity's name, id and current shuffle order is registered first. The manager is asked
        // to save after expanding, and the spinner runs until PLAYLIST_EXPANDED or an expanding
        // error arrives.
        Intent intent = new Intent ("net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78994_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
        expander.name = "Radio78994/radio_playlist_408352_260045_78994";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio78994_PlaylistManager.setCurrentPlaylist (expander.build());
        intent.putExtra ("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78994_track_files);
        intent.putExtra ("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78994_track_titles);
        intent.putExtra ("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78994_track_descriptions);
        intent.putExtra ("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78994_track_types);
        intent.putExtra ("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra ("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService (intent);
        this.startRefreshSpinner();
    }

    @Override
    public void onCreate (final Bundle savedInstanceState)
    {
        Intent intent;
        // Inflates the controls and restores saved state, then chooses where the playlist comes
        // from before loading ads, capturing the rotation and applying the theme tints.
        super.onCreate (savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle (R.string.Radio78994_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The controls layout is inflated into the stub; a failed inflation hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View layout = stub.inflate();
            if (layout == null)
                stub.setVisibility (View.GONE);
        }

        // Set up button listeners
        if (playButton == null)
            playButton = (ImageButton) findViewById (R.id.play);
        if (playButton != null)
            playButton.setOnClickListener (this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById (R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener (this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById (R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener (this);

        // Locate the playlist recycler view, but do not attach an adapter yet
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the content layout must contain
        // R.id.recycler; the adapter is attached later by refreshPlaylistView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.accentColor == -1)
            this.accentColor = AppInfo.getAccentColor(this);

        // The local flag also becomes true when a lookup was interrupted, while the field keeps
        // only the saved dialog flag.
        boolean showingTrackInfo;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean (STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString (STATE_LAST_BAD_7_HTML);
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (this.pendingTrackItem != null)
                showingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString (STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString (STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString (STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString (STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString (STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString (STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt (STATE_TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString (STATE_STATUS);
            // The restored status text goes straight to the title view.
            if (this.statusText != null)
                setTitleText (this.statusText);
            this.progressWhenReady = savedInstanceState.getBoolean (STATE_PROGRESS);
            this.needRefresh = savedInstanceState.getBoolean (STATE_REFRESH);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
            showingTrackInfo = false;

        intent = getIntent();
        if (intent != null)
        {
            // The launching intent may request a track to play once both the playlist and the
            // service are available.
            this.autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
            intent.getBooleanExtra ("fromNotification", false);
        }
        this.playOnLoad = false;

        // While the manager is loading or expanding, the playlist is not rebuilt or reloaded here.
        if (!Radio78994_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Try loading an expandable playlist from storage, or build a fixed one
            this.playlistExpandable = Playlist.isExpandable (this, R.array.Radio78994_track_types, R.array.Radio78994_track_files);
            // The manager is idle here. An expandable list is loaded from storage with the 24-hour
            // limit, or with limit 0 when the track info dialog or its lookup is being restored. A
            // fixed list is built synchronously from the resource arrays.
            if (this.playlistExpandable)
            {
                this.needRefresh = true;
                long expiryTime = (!this.showingTrackInfo && !showingTrackInfo ? DEFAULT_PLAYLIST_TIMEOUT_MILLISECS : 0L);
                loadPlaylist (expiryTime);
            }
            else
            {
                // Create the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
                expander.name = "Radio78994/radio_playlist_408352_260045_78994";
                Playlist.PlaylistExpander resourceExpander = expander.withResources (this, R.array.Radio78994_track_files, R.array.Radio78994_track_titles, R.array.Radio78994_track_descriptions, R.array.Radio78994_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        }
        else
        {
            // The manager is busy, so the playlist it currently holds is shown, with the spinner
            // running if it is expanding. On a fresh start the expandable flags are computed here
            // because no saved state supplies them.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio78994_track_types, R.array.Radio78994_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            this.playlist = Radio78994_PlaylistManager.getCurrentPlaylist();
            if (this.playlist != null)
                this.refreshPlaylistView();
            if (Radio78994_PlaylistManager.isExpanding(this))
                this.startRefreshSpinner();
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad frame
        final LinearLayout adLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
        // Ads are loaded into this layout here and again in onDelayedAdLoad.
        AdManager.loadAd (this, adLayout);

        WindowManager wm = (WindowManager)getSystemService (WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            this.rotation = display.getRotation();

        // -1 makes applyTheme take its tint from the toolbar theme.
        applyTheme (-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView (R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
        AdManager.loadAd (this, adLayout);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // After a restart, an expandable list is refreshed according to the manager's status.
        // EXPANDED expands again, SAVED reloads with the 24-hour limit, and any other status does
        // nothing.
        if (this.playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio78994_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist (DEFAULT_PLAYLIST_TIMEOUT_MILLISECS);
        }
    }

    @Override
    protected void onStart()
    {
        // Reads the player type, binds the audio service unless it is bound or binding, registers
        // the three local receivers, then refreshes the controls.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // Start service, and bind to it
            this.serviceBinding = true;
            // START action with player type 3; BIND_AUTO_CREATE creates the service if needed, and
            // audioConnection receives it.
            Intent intent = new Intent ("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            intent.putExtra ("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            // State, now-playing text, position, track and error broadcasts from the audio
            // service.
            IntentFilter filter = new IntentFilter ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            filter.addAction ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            filter.addAction ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            filter.addAction ("net.mivorio.dev260045.app408352.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                broadcastManager.registerReceiver (this.audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver (ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            // Loaded, not-loaded, saved, expanded and error broadcasts from the playlist manager.
            IntentFilter filter = new IntentFilter ("net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver (playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // Releases what onStart acquired. It saves the list, cancels the cache pass, unbinds,
        // unregisters the receivers, stops the blink and the clock, and drops the cached views.
        super.onStop();
        // An expandable playlist is written out before the activity goes out of view, unless the
        // manager is saving or expanding.
        if (this.playlistExpandable && !Radio78994_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();
        if (this.cacheSyncTask != null)
        {
            cacheSyncTask.cancel (true);
            cacheSyncTask = null;
        }
        if (this.serviceBound)
        {
            unbindService (audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver (this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver (this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver (this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.blinker.stop();
        if (this.timeView != null)
        {
            // The time view is made visible so it is not left hidden in the middle of a blink.
            this.timeView.setVisibility (View.VISIBLE);
            this.timeView.removeCallbacks (this.progressUpdater);
        }
        // Dropped so that the next updatePlaybackUi and setTitleText look the views up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    private void playTrack (int position)
    {
        // Makes the row current, then asks the service to play it. Nothing is sent when the
        // adapter has no item there or audioService is null. If the connection had dropped, the
        // play intent is also used to bind again, and the connection callback refreshes the UI.
        if (this.playlist != null)
            this.playlist.setCurrentIndex (position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem (position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist (this.playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra ("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Clearing titleView makes updatePlaybackUi write the new now-playing text.
            this.titleView = null;
            if (!serviceBound)
            {
                // Start service, and bind to it
                serviceBinding = true;
                bindService (playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and the player state are recorded each time the activity pauses.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void savePlaybackState()
    {
        // Stores the first fully visible row (0 when there is none), plus the playlist's player
        // state and current index, in the activity's own preferences; refreshPlaylistView reads
        // listIndex back. Nothing is stored without a layout manager.
        int index = 0;
        if (this.layoutManager != null)
        {
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = this.getPreferences (MODE_PRIVATE);
            if (prefs == null)
                return;
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
                return;
            editor.putInt ("listIndex", index);
            if (this.playlist != null)
            {
                editor.putString ("playerState", this.playlist.playerState.name());
                editor.putInt ("currentTrack", this.playlist.currentIndex());
            }
            // commit writes the values synchronously.
            editor.commit();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags a configuration-change recreation; onPause clears the flag again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState)
    {
        // Saves the dialog and lookup state. The scroll offset is read from the live view only
        // while the dialog is showing; otherwise the key is absent and onCreate falls back to 0.
        super.onSaveInstanceState (savedInstanceState);
        if (this.pendingTrackItem != null)
            savedInstanceState.putParcelable (STATE_GETTING_TRACK_INFO, this.pendingTrackItem);
        savedInstanceState.putString (STATE_LAST_BAD_7_HTML, this.lastBadHtml);
        savedInstanceState.putBoolean (STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY ();
                savedInstanceState.putInt (STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString (STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString (STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString (STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString (STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString (STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString (STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        savedInstanceState.putBoolean (STATE_PROGRESS, this.progressWhenReady);
        savedInstanceState.putBoolean (STATE_REFRESH, this.needRefresh);
        savedInstanceState.putBoolean (STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        savedInstanceState.putString (STATE_STATUS, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // A lookup still running is cancelled, so its result is not delivered to a destroyed
        // activity.
        if (this.metadataTask != null)
        {
            this.metadataTask.cancel (true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady (int color, int toolbarTint)
    {
        // A -1 colour means no swatch, so the controls background is left alone. The tint always
        // goes to applyTheme, where -1 again means the theme default.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById (R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor (toolbarColor);
        }
        applyTheme (toolbarTint);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Handles the return from the write-settings screen. Access is checked again rather than
        // relying on resultCode. When it is granted, the parked request continues with the stored
        // request code and position; otherwise it is dropped.
        switch (requestCode)
        {
            case REQUEST_SYSTEM_SETTINGS_PERMISSION: // Handle system settings permission result
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                        handleSoundPermission (pendingRequestCode, pendingRingtoneType);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult (requestCode, resultCode, data);
    }

    private void applyTheme (int toolbarTint)
    {
        // With -1 the tint comes from the toolbar theme's primary text colour, and when that theme
        // attribute is missing the previous tint is kept. The tint is then applied to the play,
        // pause and stop icons and to the title and time texts.
        if (toolbarTint == -1)
        {
            // Use app theme colors
            int t = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
            if (t != 0)
            {
                toolbarTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, t));
                this.toolbarTint = toolbarTint;
            }
        }
        else
            this.toolbarTint = toolbarTint;

        // controlTint starts as the toolbar tint and is replaced by the theme's secondary text
        // colour when the theme attribute exists.
        this.controlTint = this.toolbarTint;
        int t = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
        if (t != 0)
        {
            this.controlTint = ThemeUtils.getSecondaryTextColor (ThemeUtils.getThemedContext(this, t), this.toolbarTint);
        }

        // Set title/play button color
        ImageView playView = (ImageView) findViewById (R.id.play);
        if (playView != null)
            playView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);

        playView = (ImageView)findViewById (R.id.pause);
        if (playView != null)
            playView.setColorFilter (this.toolbarTint, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById (R.id.track_title);
        if (tv != null)
            tv.setTextColor (this.toolbarTint);
        tv = (TextView) findViewById (R.id.time_current);
        if (tv != null)
            tv.setTextColor (this.toolbarTint);

        playView = (ImageView) findViewById (R.id.stop);
        if (playView != null)
            playView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences (PREFERENCES_NAME, MODE_PRIVATE);
        return prefs;
    }

    private void setPlaylistOrder (Playlist.ShuffleMode order, String toastMessage)
    {
        // Applies the order to both the local and the service's playlist and persists it under
        // PLAYLIST_MODE, which getPlaylistOrder reads first.
        if (this.playlist != null)
            this.playlist.shuffleMode = order;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = order;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString ("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast (toastMessage);
    }

    private Playlist.ShuffleMode getPlaylistOrder()
    {
        // Resolves the shuffle mode in order: the saved preference, then the local playlist, then
        // the service, then SEQUENTIAL.
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getPrefs();
        String savedOrder = (prefs != null) ? prefs.getString ("PLAYLIST_MODE", null) : null;
        if (savedOrder != null)
            order = Playlist.ShuffleMode.valueOf (savedOrder);
        if (order == null)
        {
            if (this.playlist != null)
                return this.playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the service's list sameAs this activity's list; most UI updates and all audio
        // broadcast handling depend on it.
        return audioService != null && this.playlist != null && this.playlist.sameAs (audioService.getPlaylist());
    }

    private String getSoundTypeName (int ringtoneType)
    {
        // Maps a RingtoneManager type to its display name. Any other type throws, and the callers
        // in this class pass only the three types.
        int nameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:    nameId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: nameId = R.string.ringtone; break;
            default: throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
        }
        return getString (nameId);
    }

    private String listeningTextFor (AudioItem item)
    {
        // Builds the share text: the title, then whichever of artist, album and year are present
        // in parentheses, then a space and the URL. Example: title "Song", artist "A", no album,
        // year "1999" and URL "u" give "Song (A, 1999) u". Without a title only the URL is used,
        // and a null item formats an empty string.
        String message = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                if (trackArtist != null && trackArtist.length() > 0)
                    haveArtist = true;
                if (trackAlbum != null && trackAlbum.length() > 0)
                    haveAlbum = true;
                if (trackYear != null && trackYear.length() > 0)
                    haveYear = true;

                if (haveArtist || haveAlbum || haveYear)
                {
                    String message2 = trackTitle + " (";
                    if (haveArtist)
                    {
                        message2 += trackArtist;
                        if (haveAlbum)
                            message2 += ", " + trackAlbum;
                        if (haveYear)
                            message2 += ", " + trackYear;
                    }
                    else if (haveAlbum)
                    {
                        message2 += trackAlbum;
                        if (haveYear)
                            message2 += ", " + trackYear;
                    }
                    else if (haveYear)
                        message2 += trackYear;
                    trackTitle = message2 + ")";
                }

                if (item.hasUrl())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    message = trackTitle + item.url;
                }
                else
                    message = trackTitle;
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                    message = item.url;
            }
        }
        return getString (R.string.listening_to, message);
    }

    private void refreshPlaylistView()
    {
        // Attaches the adapter the first time or swaps the playlist into it, restores the saved
        // scroll position, then handles any pending auto-play.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter (this, this, this, this.playlist, R.layout.audio_list_row_radio78994);

            // Set the adapter
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist (this.playlist);
        }

        // Restore first visible entry from previous run, to avoid returning to the top each restart
        SharedPreferences prefs = this.getPreferences (MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt ("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(index);
        }

        if (this.playlist != null && audioService != null)
        {
            // Same rule as in onServiceConnected: play only if the service is stopped, or paused
            // on a different list, and consume the request.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist1 = this.playlist.sameAs (audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist1))
                    playTrack (autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without an auto-play or play-on-load request nothing more happens.
                if (!this.playOnLoad)
                    return;
                boolean samePlaylist = this.playlist.sameAs (audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack (0);
            }
            this.playOnLoad = false;
        }
    }

    // Carries the service's current track and state over to a reloaded playlist
    private void transferPlaybackState (Playlist newPl)
    {
        // Skipped entirely when the service or the new list is missing.
        if (audioService != null && newPl != null)
        {
            Playlist oldPl = audioService.getPlaylist();
            if (oldPl != null)
            {
                // The receivers have just set this.playlist to the new list. If the service's list
                // equals it, only the player state is copied. A service list that is not sameAs
                // the new one is left in the service untouched.
                if (!oldPl.equals ((Object) playlist))
                {
                    if (!oldPl.sameAs (newPl))
                        return;
                    // The old index is kept when the old list's item there is still the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // by item and then by URL, giving -1 when it is not found or there is no
                    // current item.
                    int savedIndex = oldPl.currentIndex();
                    // If the index has changed, try to restore to the matching index in the new playlist
                    if (savedIndex == -1 || !AudioItem.areSame (oldPl.itemAt (savedIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentInfo = audioService.getCurrentItem();
                        if (currentInfo != null)
                        {
                            savedIndex = newPl.indexOf (currentInfo);
                            if (savedIndex == -1)
                                savedIndex = newPl.indexOfUrl (currentInfo.url);
                        }
                        else
                            savedIndex = -1;
                    }
                    // An index outside the new list leaves that list's current index unchanged.
                    if (newPl.isValidIndex (savedIndex))
                        newPl.setCurrentIndex (savedIndex);
                }
                // The player state is copied, then the new list is handed to the service.
                newPl.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist (newPl);
            audioService.playerType = 3;
        }
    }

    private boolean cacheFileExists (String path)
    {
        // True only when the cache service is bound and the path it gives for the name exists on
        // disk.
        return cacheService != null && path != null && path.length() > 0 && new File (cacheService.getCachePath (path)).exists();
    }

    /**
     * Receives the audio service's local broadcasts. Every event is ignored unless the service
     * plays this list, so broadcasts about another list leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            // Ignore any event if this playlist is not the one currently playing
            if (!isPlayingThisPlaylist())
                return;

            // Update UI to reflect the current state
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra ("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra ("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf (state))
                {
                    // Preparing shows pause, resets the bar and the time, and stops any blink.
                    case Preparing:
                        if (audioService != null)
                            setTitleText (audioService.getNowPlayingText());
                        updatePlayButtons (true);
                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility (View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress (0);
                        setTimeText ("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById (R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText ("0:00");

                        updatePlayButtons (false);
                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility (View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals (getString (R.string.no_track)))
                            setTitleText ("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons (true);
                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility (View.VISIBLE);
                        }
                        break;

                    // Paused keeps the position on screen but makes the time blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayButtons (false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                // The list is redrawn after any state change so that the rows reflect it.
                RecyclerView.Adapter ad = recyclerView.getAdapter();
                if (ad != null)
                    ad.notifyDataSetChanged();
            }

            // Update current playback position
            else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 and is also written to the seek bar when one
                // exists.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String place = TimeFormatter.format(pos);
                    setTimeText (place);
                }
                else
                {
                    int pos = intent.getIntExtra ("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    String place = TimeFormatter.format (pos);
                    setTimeText (place);
                }
            }

            else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. While the service is stopped, other text is blanked
                // unless the title currently shows no_track.
                String text = intent.getStringExtra ("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString (R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals (getString (R.string.no_track)))
                        text = "";
                }
                setTitleText (text);
            }

            else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text.
                String msg = intent.getStringExtra ("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTitleText (msg);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals (action))
            {
            }
            else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals (action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the local playlist,
     * keeps its repeat mode, reapplies the stored shuffle order and carries over the service's
     * current track. It is handed to the service when the service had no list or was playing the
     * old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
            {
                // Decided before the swap: the service follows the new list only if it had none or
                // was playing the old local list.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs (playlist)));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist newPl = Radio78994_PlaylistManager.getCurrentPlaylist();
                if (newPl != null)
                {
                    playlist = newPl;
                    // Repeat mode is carried over from the current list on every load, and the
                    // shuffle mode is applied again from getPlaylistOrder.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Transfer the playback state to the new playlist
                    transferPlaybackState (playlist);

                    refreshPlaylistView();
                    // A loaded list is saved again through the manager; the expanded branch skips
                    // this because the expand request already asked for a save.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the blink when a paused track of this list survives the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
            {
                // There is no usable stored list, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
            {
                // Expanded an expandable playlist, and saved it
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs (playlist)));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist newPl = Radio78994_PlaylistManager.getCurrentPlaylist();
                if (newPl != null)
                {
                    playlist = newPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Transfer the playback state to the new playlist
                    transferPlaybackState (playlist);

                    refreshPlaylistView();
                    if (updateService)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager has no current playlist.
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
            {
            }
            else if ("net.mivorio.dev260045.app408352.Radio78994.PlaylistManager.broadcast.ERROR".equals (action))
            {
                // Only an expanding error has an effect here: it stops the spinner started by
                // expandPlaylist.
                String status = intent.getStringExtra ("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf (status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    private void setTitleText (String text)
    {
        // Also records the text in statusText, which is saved across recreation and compared with
        // no_track by the stop handling.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) this.findViewById (R.id.track_title);
        if (titleView != null)
            titleView.setText (text);
    }

    private void setTimeText (String time)
    {
        // Looks the time view up lazily; before the controls exist the text is dropped.
        if (timeView == null)
            timeView = (TextView) this.findViewById (R.id.time_current);
        if (timeView != null)
            timeView.setText (time);
    }

    private void startRefreshSpinner()
    {
        // Expands the refresh action when the menu item exists; otherwise it records the request
        // so that onCreateOptionsMenu starts it.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView (refreshItem);
            this.progressWhenReady = false;
        }
        else
            this.progressWhenReady = true;
    }

    private void stopRefreshSpinner()
    {
        // Collapses the action when it is present and always clears the deferred request.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView (refreshItem);
        this.progressWhenReady = false;
    }

    private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Applies the repeat mode to the service and to the local list, and persists it under
        // REPEAT_MODE in the same preferences as the shuffle order.
        if (audioService != null)
            audioService.setRepeatMode (repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString ("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast (toastMessage);
    }

    private boolean canWriteSettings()
    {
        boolean granted = true;
        // Settings.System.canWrite exists from API 23; on earlier versions there is no such check,
        // so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            granted = Settings.System.canWrite (this);
        }
        return granted;
    }

    private void setAsSound (int track, int ringtoneType)
    {
        Intent intent;
        // Validates one track and hands it to SetRingtoneService. External storage must be
        // mounted, the position valid and the item not a live stream, and a ringtone also needs
        // telephony. Each failure shows a toast naming the sound type or the problem.
        String externalState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals (externalState))
        {
            String message = getString (R.string.unable_to_set_no_external_storage, getSoundTypeName (ringtoneType));
            Toast.makeText (this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (this.playlist != null)
        {
            if (this.playlist.isValidIndex (track))
                item = this.playlist.itemAt (track);
            if (item != null)
            {
                if (item.stream.isLive())
                {
                    String message = getString (R.string.unable_to_set_live_stream, getSoundTypeName (ringtoneType));
                    Toast.makeText (this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones cannot be set on devices without phone service
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Save audio in the proper location, then update the ringtone manager database
                intent = new Intent (this, SetRingtoneService.class);
                // The service receives the item, the playlist folder and the RingtoneManager type.
                intent.putExtra ("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra ("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService (intent);
            }
            else
                Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void showToast (String text)
    {
        // Empty text shows nothing; otherwise the single reused Toast gets the new text.
        if (text == null || text.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    private void showPermissionRationale (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage (message)
                .setPositiveButton (android.R.string.ok, listener)
                .setNegativeButton (android.R.string.cancel, listener)
                .setOnCancelListener (cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission (int requestId, int position)
    {
        // Parks the request and, after the rationale, opens the write-settings screen for this
        // package; onActivityResult continues from there. Declining or cancelling clears the
        // parked values.
        this.pendingRequestCode = requestId;
        this.pendingRingtoneType = position;

        showPermissionRationale (getString (R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:  // Request system settings permission from the user
                        Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData (Uri.parse ("package:net.mivorio.dev260045.app408352"));
                        startActivityForResult (intent, REQUEST_SYSTEM_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    private boolean hasPhoneService()
    {
        // Returns false only when the telephony manager reports PHONE_TYPE_NONE; a missing
        // telephony service counts as having phone service.
        boolean phoneValid = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            phoneValid = false;
        return phoneValid;
    }

    private void handleSoundPermission (int requestId, int position)
    {
        // Ensures storage write permission before setAsSound. Without it, a rationale dialog or
        // the system request is shown, and onRequestPermissionsResult finishes the job with the
        // parked values. With it, the sound is set at once and the parked values are cleared.
        this.pendingRequestCode = requestId;
        this.pendingRingtoneType = position;
        int result = ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale (getString (R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked request code becomes the permission request code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions (Radio78994.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
                return;
            }

            // Request the save permission from the user (displays system dialog)
            ActivityCompat.requestPermissions (this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestId);
            return;
        }
        switch (requestId)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
                setAsSound (position, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION:
                setAsSound (position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSION_SET_ALARM:
                setAsSound (position, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Reconciles each playlist item's cache record with the cache settings and the playback state
     * off the UI thread, returning whether anything changed; onPostExecute then redraws the list.
     * The loops check isCancelled on each step, so the cancel in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio78994 radio;

        @Override
        protected final Object doInBackground (Object[] args)
        {
            boolean itemsChanged = false;
            if (radio.playlist != null && radio.cacheService != null)
            {
                // Flags from CacheSettings are read once per pass: the first decides whether
                // cached files may stay kept, and the second whether queued items are downloaded.
                boolean wifiOnly = CacheSettings.isCacheEnabled();
                boolean syncAudio = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null)
                {
                    // Whether the service plays this list. When it does not, playingInfo is
                    // AudioItem.empty(), and isPlayingItem is only acted on together with playing.
                    boolean playing = radio.playlist.sameAs (radio.audioService.getPlaylist());
                    AudioItem playingInfo = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.itemAt (i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        boolean isPlayingItem = item.matches (playingInfo);

                        // Check cached status, adapting it if necessary
                        if (radio.cacheService.isDownloaded (url))
                        {
                            CacheItem cacheItem = radio.cacheService.getCacheItem (url);
                            if (cacheItem.cached)
                            {
                                // A kept file stays kept only while the first flag is on and the
                                // file still exists; otherwise its keep mark is removed.
                                if (!(wifiOnly && radio.cacheFileExists (cacheItem.fileName)))
                                {
                                    radio.cacheService.setKeep (url, false);
                                    itemsChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded file that is not kept is marked kept when the first
                                // flag is on and the file exists; otherwise its record is reset to
                                // NONE.
                                if (wifiOnly && radio.cacheFileExists (cacheItem.fileName))
                                    radio.cacheService.setKeep (url, true);
                                else
                                    radio.cacheService.setState (url, CacheItem.CacheState.NONE);
                                itemsChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Among downloaded entries, queued ones are downloaded when
                            // auto-download is on. PLAYING or STREAMING marks on entries other
                            // than the current playing item become STOPPED.
                            if (syncAudio && state == CacheItem.CacheState.QUEUED)
                            {
                                // Don't sync a live stream
                                if (item.hasUrl() && !item.stream.isLive())
                                    radio.cacheService.downloadFile (item.url);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isPlayingItem))
                            {
                                // Release a playing item if it isn't still playing
                                radio.cacheService.setState (url, CacheItem.CacheState.STOPPED);
                                itemsChanged = true;
                            }
                        }
                        // The playing item's record follows the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused. In any other state the record is
                        // left unchanged through continue.
                        if (playing && isPlayingItem)
                        {
                            CacheItem.CacheState newState;
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!radio.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            radio.cacheService.setState (url, newState);
                            itemsChanged = true;
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the keep and downloaded marks are
                    // reconciled, by the same rules as above.
                    final int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.itemAt (i);
                        if (item == null)
                            continue;
                        String url = item.url;

                        // Check cached status, adapting it if necessary
                        if (!radio.cacheService.isDownloaded (url))
                            continue;

                        CacheItem cacheItem = radio.cacheService.getCacheItem (url);
                        if (cacheItem.cached)
                        {
                            if (wifiOnly && radio.cacheFileExists (cacheItem.fileName))
                                continue;
                            radio.cacheService.setKeep (url, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (wifiOnly && radio.cacheFileExists (cacheItem.fileName))
                                radio.cacheService.setKeep (url, true);
                            else
                                radio.cacheService.setState (url, CacheItem.CacheState.NONE);
                        }
                        itemsChanged = true;
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.cacheService;
            }

            return new Boolean (itemsChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute (Object result)
        {
            // Runs on the UI thread and redraws the list only for a pass that finished and changed
            // something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && radio.recyclerView != null)
            {
                RecyclerView.Adapter ad = radio.recyclerView.getAdapter();
                if (ad != null)
                    ad.notifyDataSetChanged();
            }
        }
    }
}
