/*
 * Shows a radio playlist in a RecyclerView, plays its entries through a bound AudioService, and
 * offers per-track actions such as track info, sharing, setting a track as a system sound, and
 * cache downloads. The playlist is built directly from string-array resources when it cannot be
 * expanded; otherwise Radio78953_PlaylistManager loads or expands it and reports back through
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist field. onStart binds the
 * player service and registers three local receivers, and onStop undoes all of this and saves the
 * playlist. Player broadcasts drive the play and pause buttons, the title and time texts, and the
 * blinking time display. A sound request is carried across confirmation dialogs, the permission
 * prompt and the system settings screen in pendingType and pendingIndex. Track info is fetched by
 * background tasks started when dialog 3 is prepared and is shown in dialog 2, whose texts are
 * kept in fields so they survive recreation.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows. The row position is the key that ties an adapter
 * row, a playlist index and a context menu item id together.
 */
public class Radio78953 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean updatesEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent with
     * the "material" key is reachable from this activity.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Name of the shared preferences file that getPrefs opens for the shuffle and repeat mode
     * keys. It is separate from the activity's own getPreferences store, which holds the list
     * index, current track and player state.
     */
    private final static String PREFS_NAME = "net.mivorio.dev260045.app408352.AudioActivity";
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Passed to the bound cache service's setCurrentFile when the cache connection is established,
     * before the service loads its separate cache data file.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * The key is read by refreshPlaylistAdapter to scroll back to the saved row and is written by
     * savePlaylistState together with the two keys below.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Bundle key that keeps playlistExpandable across activity recreation, so onCreate knows
     * whether the playlist came from the manager.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The context menu group ids. Groups 1 to 3 also serve as the runtime permission request
     * codes, because requestSoundPermission passes the type as the request code and
     * onRequestPermissionsResult switches on the same numbers 1, 2 and 3.
     */
    static final int GROUP_SET_RINGTONE = 1;
    static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    static final int GROUP_SET_ALARM_SOUND = 3;
    /**
     * onCreateItemContextMenu adds items only from this group and from the track info and three
     * sound groups; the remaining groups are handled in onContextItemSelected when a menu item
     * carries them.
     */
    protected static final int GROUP_SHARE = 4;
    static final int GROUP_TRACK_INFO = 6;
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_RESUME = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESET = 18;
    static final int GROUP_DELETE_FILE = 19;

    /**
     * Status bar color from the toolbar swatch, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText. It is saved in the instance state, and the player receiver
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set by playerConnection when the service connects, and set to null in onDestroy. Nearly
     * every playback path checks it for null first, so before binding completes those actions do
     * nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When null, the download and delete actions fall back to starting AudioCacheService with
     * intents, and the cancel action does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so that no background pass outlives the visible activity.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold the contents of the track info dialog. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog copies
     * them into trackInfoView.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(3), cleared when the
     * result is shown or the fetch is cancelled, and saved as a parcelable so a fetch in progress
     * counts as open track info after recreation.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for dialog 3. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a track URI by isNewBadHtml, and saved and restored under the "LastBad7Html"
     * key. The field is volatile because fetch results may be handled off the main thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are present. onCreate
     * resets it to false, and each consumer clears it after use.
     */
    private boolean playFirstPending;
    /**
     * Set when the non-configuration instance is retained and reset in the next onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress. It is null until the menu
     * is built or when needRefresh removes the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before refreshItem existed, so that onCreateOptionsMenu can
     * start the progress once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when
     * the playlist is expandable and is saved across recreation.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader playlistLoader;
    /**
     * Looked up lazily by resetProgress and cleared in onStop. progressUpdater and the position
     * broadcast each take a separate branch when it is null.
     */
    private SeekBar progressBar;
    private TextView timeView;
    /**
     * Reset to null by playTrack and onStop. refreshPlaybackUi writes the now-playing title only
     * while this is null, so resetting it forces the title to be refreshed.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The value -1 means not yet known; onCreate then replaces it with the app's accent color. It
     * is also passed to AppInfo.getAppName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * Together with pendingIndex, this carries a sound request through dialogs and permission
     * flows. Both are -1 when nothing is pending, and every abandon or finish path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType preferredMode = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Default text and icon color, white with a 0xdf alpha. applyToolbarColor overwrites it from
     * the toolbar theme or the swatch.
     */
    private int baseColor = 0xdfffffff;
    private int themedColor = 0xdfffffff;
    /**
     * serviceBound and bindRequested together stop onStart from binding twice. onStart binds only
     * when both are false, playTrack sets bindRequested when it binds, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These switches gate the context menu entries and their handlers. With the values shown, only
     * the share entry is offered, next to track info.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blinker tick; it gives the visibility applied on the next tick.
     */
    private boolean timeVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity. showTrackInfo and the error
     * paths post their UI work here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra, where -1 means none. It is used at
     * most once by whichever of onServiceConnected and refreshPlaylistAdapter finds both the
     * service and the playlist, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection used for every bind to AudioService from this activity. Its callbacks run on the
     * main thread, so they can touch views and fields directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service runs in our own process, so the binder gives direct access to it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // isTimeDisplayEnabled is fixed to true, so the call has no effect on state.
            serviceBound = true;
            isTimeDisplayEnabled();

            // Make sure we're showing the current state of the service.
            refreshPlaybackUi();

            // If the player is paused, continue "blinking" the time.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSameAs ours, the activity adopts the service's instance so that index and state
            // changes made by playback show in the list. If the service has none or an empty one,
            // it receives ours. A different non-empty service playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setUseCache(isCacheEnabled());
                        isCacheEnabled();
                        // The adapter is switched to the same object so that the rows reflect the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(isCacheEnabled());
                }
                isCacheEnabled();

                // A pending auto-play starts only when the service is stopped, or paused on a
                // different playlist. A track already playing, or paused on this playlist, is not
                // restarted. The early return also skips the play-first step, and the flags are
                // cleared so this happens at most once.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                    return;
                }
                // Reached only when no auto-play track was pending; it starts the first track.
                if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. It selects the cache file by name and then loads a second
     * data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            cacheService.loadFile("Radio78953_cache.dat");
            isCacheEnabled();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // playlistLoader is dropped with the connection.
            cacheBound = false;
            playlistLoader = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick applies timeVisible and then inverts it, so the time text alternates between
     * visible and invisible. startBlinking and stopBlinking control the timer, and stopBlinking
     * leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeView != null)
            {
                if (timeVisible)
                {
                    timeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself after 1000 ms for as long as the service
     * reports playing. A position of -1 means none is known and shows "0:00". The loop is started
     * by refreshPlaybackUi and removed in onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                // With the seek bar present, the delay is posted on the bar; without it, only the
                // time text is updated and the delay is posted on timeView instead.
                if (progressBar != null)
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        progressBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        // The bar receives -1 as is; only the text falls back to "0:00".
                        progressBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    // Update progress again as long as the player is running.
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    isTimeDisplayEnabled();
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    // Update progress again as long as the player is running.
                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. A non-empty title is followed by the non-empty ones of
     * artist, album and year in parentheses, separated by commas, and then by the URI when hasUrl
     * is true. Example: title "Morning", artist "Ann", empty album, year "1990" gives "Morning
     * (Ann, 1990)". Without a title, the URI alone is used. The result is always wrapped in the
     * listening_to format, so a null track yields that format with an empty argument.
     */
    private String describeTrack(AudioItem track)
    {
        String text = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String author = track.artist;
                // The local names author, composer and publisher hold the track's artist, album
                // and year.
                boolean hasAuthor = author != null && author.length() > 0 ? true : false;
                String composer = track.album;
                boolean hasComposer = composer != null && composer.length() > 0 ? true : false;
                String publisher = track.year;
                boolean hasPublisher = publisher != null && publisher.length() > 0 ? true : false;
                if (hasAuthor || hasComposer || hasPublisher)
                {
                    title += " (";
                    if (hasAuthor)
                    {
                        title += author;
                        if (hasComposer)
                        {
                            title += ", " + composer;
                        }
                        if (hasPublisher)
                        {
                            title += ", " + publisher;
                        }
                    }
                    else if (hasComposer)
                    {
                        title += composer;
                        if (hasPublisher)
                        {
                            title += ", " + publisher;
                        }
                    }
                    else if (hasPublisher)
                    {
                        title += publisher;
                    }
                    title += ")";
                }
                // The URI is appended only when hasUrl is true. The length check adds a separating
                // space; the title is non-empty at this point.
                if (track.hasUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += track.uri;
                }
                text = title;
            }
            else
            {
                // With no title, the parentheses part is skipped entirely, even if artist, album
                // or year are set.
                String uri = track.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = track.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Runs a sound request once WRITE_EXTERNAL_STORAGE is granted. If it is missing, it either
     * shows a rationale dialog first or requests it at once, using the type as the request code;
     * the answer arrives in onRequestPermissionsResult, which reads pendingIndex. If it is already
     * granted, it acts at once and clears the pending pair.
     */
    private void requestSoundPermission(final int type, int index)
    {
        // The pair is recorded first because every asynchronous path below reads it back later.
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // The same listener serves both buttons of showConfirmDialog, so it
                            // switches on the button id. Anything other than the positive button
                            // abandons the request.
                            switch (id)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio78953.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface arg0)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            }
            else
            {
                // No rationale is needed, so the system prompt is shown directly. Its result
                // handler sets the sound using the stored pendingIndex.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // Types other than the three sound groups fall through without effect but still clear
            // the pending pair.
            switch (type)
            {
            case GROUP_SET_RINGTONE:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUP_SET_NOTIFICATION_SOUND:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_SET_ALARM_SOUND:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON if it is no older than
     * olderThan milliseconds. onCreate passes 86400000, which is 24 hours, or 0. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
     * the not-loaded case leads to expandPlaylist.
     */
    private void loadPlaylist(long olderThan)
    {
        Intent managerIntent = new Intent("net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.action.LOAD",
                null,
                this,
                Radio78953_PlaylistManager.class);
        managerIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78953_playlist.json");
        managerIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", olderThan);
        startService(managerIntent);
    }

    /**
     * Shows an OK and Cancel dialog. One click listener is attached to both buttons, so it must
     * tell them apart by the button id. The cancel listener covers dismissal by back or outside
     * touch, which triggers no button.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clicker,
        DialogInterface.OnCancelListener clicker2)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                    .setPositiveButton(android.R.string.ok, clicker)
                                    .setNegativeButton(android.R.string.cancel, clicker)
                                    .setOnCancelListener(clicker2)
                                    .create()
                                    .show();
    }

    /**
     * Hands a fetched result to the UI. It clears the task and pending item first, then posts the
     * rest to handler, so it can be called from a task callback. The posted code removes progress
     * dialog 3, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    String shoutcastText = "";
                    // The info is compared by reference with TrackInfo2.empty(); in that case only
                    // the item title is shown and the stream section stays empty.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty stream title is put under the item title after two line
                        // separators. For example, item "Jazz" with stream title "Song" gives
                        // "Jazz", a blank line, then "Song".
                        String title = info.getStreamTitle().length() > 0 ? item.title + newLine + newLine + info.getStreamTitle() : item.title;
                        trackInfoTitle = title;
                        // A non-zero status shows as online, and zero as offline.
                        if (info.status != 0)
                        {
                            shoutcastText += getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            shoutcastText += getString(R.string.metadata_status_offline);
                        }
                        shoutcastText += newLine;
                        shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // These are blank for every result here, so onPrepareDialog hides the artist,
                    // album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top, unlike a restored dialog, which reuses the
                    // saved scroll value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service playlist, which may be
     * the same object, and stores its name in the PREFS_NAME file. commit writes synchronously.
     * The toast appears only for a non-empty message, so menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist pl = null;
        if (audioService != null)
        {
            pl = audioService.getPlaylist();
        }
        if (pl != null)
        {
            pl.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service is updated through setRepeatMode
     * rather than through its playlist object.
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service holds this playlist, so playback of another playlist still shows play. Buttons
     * are looked up lazily in case onCreate ran before they were inflated.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPlay = false;
        if (playing && isPlayingThisPlaylist())
        {
            showPlay = true;
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Fixed feature switch: the download indicator is not shown.
    private static boolean isDownloadIndicatorEnabled()
    {
        // Callers ignore the result, so the constant has no effect on them.
        return false;
    }

    /**
     * Returns true for a non-null URI that differs from lastBadHtml, which includes any URI while
     * lastBadHtml is null. A null URI gives false. onPrepareDialog uses this to choose between
     * fetching stream info and showing empty info at once.
     */
    private boolean isNewBadHtml(String newHtml)
    {
        boolean isNew = false;
        if (newHtml != null)
        {
            if (lastBadHtml == null)
            {
                isNew = true;
            }
            else
            {
                if (!newHtml.equals(lastBadHtml))
                {
                    isNew = true;
                }
            }
        }
        return isNew;
    }

    private boolean cachedFileExists(String fileName)
    {
        // Without a cache service, or with a null or empty name, this returns false without
        // touching the file system. Otherwise it checks whether the service's path for the name
        // exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Used when Settings.System.canWrite is false. After confirmation it opens the system screen
     * that grants write-settings access to this package, with request code 50. onActivityResult
     * then checks again and continues to the storage permission step.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface arg0)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored. Setting the text on the shared Toast replaces any
     * message already shown.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Brings the service's playlist in line with the given playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // equals compares against the playlist field. Callers assign newPlaylist to
                // that field first, so matching content skips the index search and only the state
                // is copied over.
                if (!servicePlaylist.equals(playlist))
                {
                    // A service playlist that isSameAs neither ours nor the new one is left in
                    // place; the method returns before setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted only when it points at the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first as an item and then by URI; for example, an item whose fields changed
                    // but whose URI is unchanged is still found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Find using URI
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the index search is skipped, so the list
                // shows the service's playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The activity sets playerType to 3 at every point where it hands a playlist to the
            // service.
            audioService.playerType = 3;
        }
    }

    // Fixed feature switch: the time display is always updated.
    private static boolean isTimeDisplayEnabled()
    {
        // Callers discard the result, so it only marks where time display updates happen.
        return true;
    }

    /**
     * Picks the text and icon color for the controls. A value of -1 asks for the text color of the
     * theme named by the toolbar_theme attribute; if that attribute is missing, the previous
     * baseColor stays. themedColor is then recomputed from baseColor through the same theme.
     */
    private void applyToolbarColor(int titleTextColor)
    {
        if (titleTextColor == -1)
        {
            int libraryTheme = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
            if (libraryTheme != 0)
            {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, libraryTheme));
                baseColor = titleTextColor;
            }
        }
        else
        {
            baseColor = titleTextColor;
        }
        themedColor = baseColor;
        int libraryTheme = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
        if (libraryTheme != 0)
        {
            themedColor = ThemeUtils.getThemedColor(ThemeUtils.getThemedContext(this, libraryTheme), baseColor);
        }
        // SRC_IN replaces each icon's color and keeps its alpha, so the play, pause and stop icons
        // are tinted in baseColor like the two texts.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(baseColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(baseColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the track at the given index as a ringtone, notification or alarm sound by starting
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. It
     * refuses, with a long toast, when external storage is not mounted, there is no playlist, the
     * index gives no item, the item is a live stream, or a ringtone is asked for on a device
     * without a phone.
     */
    private void setTrackAsSound(int which, int type)
    {
        int toastLength = Toast.LENGTH_LONG;
        String storage = android.os.Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storage))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An invalid index leaves item null and leads to the "could not get selected item"
                // toast rather than an exception.
                if (playlist.isValidIndex(which))
                {
                    item = playlist.getItem(which);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getSoundTypeName throws for unknown types; every caller here passes one
                        // of the three RingtoneManager types.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), toastLength).show();
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, toastLength).show();
                    }
                    else
                    {
                        // The outcome arrives later as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(Radio78953.this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, toastLength).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, toastLength).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), toastLength).show();
        }
    }

    /**
     * The time view is cached after the first successful lookup and cleared nowhere else, so it
     * stays bound to the first view found.
     */
    private void setTimeText(String text)
    {
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(text);
        }
    }

    // Fixed feature switch: now playing text updates are shown.
    private static boolean isNowPlayingTextEnabled()
    {
        // Only referenced from the player receiver, which ignores the result.
        return true;
    }

    /**
     * Makes the index current, hands the playlist to the service with the cache off, and starts
     * the service's PLAY action with the index. The item is taken from the adapter, so an index
     * the adapter cannot resolve, or a null service, starts nothing even though the playlist index
     * has already moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setUseCache(false);
            Intent intent = new Intent(audioService.getActionPlay(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view makes the next refreshPlaybackUi write the new now-playing
            // text.
            titleView = null;
            // If the service reference exists but the connection is gone, a new bind is made and
            // its onServiceConnected performs the first UI refresh.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
                // Let binding code for service connection initiate first
                // UI update.
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The text is also stored in statusText, so it is saved across recreation and can be compared
     * by the receivers.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    // Fixed feature switch: the audio cache is not used by this activity.
    private static boolean isCacheEnabled()
    {
        // With this fixed to false, the bound service is told not to use the cache wherever
        // setUseCache(isCacheEnabled()) is called.
        return false;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    protected String getSoundTypeName(int type)
    {
        int resId = -1;
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = getString(resId);
        return name;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // With no playlist, OFF is returned, so the repeat button's cycle then starts at
        // ONE_TRACK.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Returns "radio_event", the lower-cased "Radio" plus the suffix.
     */
    private static String getEventName()
    {
        String eventName = "Radio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The descriptor with path, modes and owner is handed over through the manager's
     * static current playlist before the service starts, because the intent carries only resource
     * ids. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress
     * shown here is hidden on either.
     */
    private void expandPlaylist()
    {
        Intent managerIntent = new Intent("net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio78953_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio78953/radio_playlist_408352_260045_78953";

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat is set to OFF here; the PLAYLIST_EXPANDED handler copies the activity's current
        // repeat and shuffle modes onto the result.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.owner = getClass().getName();

        Radio78953_PlaylistManager.setCurrentPlaylist(builder.build());
        managerIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78953_track_files);
        managerIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78953_track_titles);
        managerIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78953_track_descriptions);
        managerIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78953_track_types);
        managerIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78953_playlist.json");
        managerIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and then only swaps its playlist, then scrolls to the row
     * saved under LIST_INDEX. If the service is connected, it also runs the pending auto-play or
     * play-first request. This is the playlist-side twin of the same logic in onServiceConnected;
     * whichever runs second finds both parts present.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(Radio78953.this,
                Radio78953.this,
                Radio78953.this,
                playlist,
                R.layout.audio_list_row_radio78953));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int position = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on another
                // playlist", the same rule as in onServiceConnected.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatch)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With neither request pending, it returns before clearing anything, since there
                // is nothing to clear.
                if (!playFirstPending)
                {
                    return;
                }
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatch)
                {
                    playTrack(0);
                }
            }
            // Reached after either request, even when no track was started because playback was
            // already in progress.
            playFirstPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Chooses the shuffle mode from the activity playlist, then the service, then SEQUENTIAL. The
     * stored PLAYLIST_MODE preference is not consulted.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * current index and player state. It runs on pause and before a refresh, so a rebuilt list can
     * scroll back to the row.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null)
        {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION)
        {
            position = 0;
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt(LIST_INDEX, position);
                if (playlist != null)
                {
                    // The enum name is stored, so a stored value matches only while that constant
                    // keeps its name.
                    editor.putString(PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Most UI updates and all receiver work are gated on this, so broadcasts about another
        // playlist's playback leave this screen untouched.
        boolean same = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return same;
    }

    private void stopBlinking()
    {
        // Without a time view nothing is stopped; with one, the timer stops and the text is left
        // visible, so a stop between ticks cannot leave it hidden.
        if (blinker != null && timeView != null)
        {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before Android M, write-settings access needs no runtime grant, so true is returned
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet, it
     * records the request so that onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Looks up the seek bar if needed, zeroes it, and shows "0:00".
     */
    private void resetProgress()
    {
        if (progressBar == null)
        {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also cancels any deferred progress request, so a later menu build does not start it.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the controls up to date from the service, but only while the service holds this
     * playlist. It sets the title when the view cache was reset, sets the time, and restarts the
     * one-second progress loop if playing. The loop is removed before it is posted so that
     * repeated calls never run two loops.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (titleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null)
                {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager receives the playlist through its static current playlist and then writes it to
     * the JSON file named in the intent.
     */
    private void savePlaylist()
    {
        Intent managerIntent = new Intent("net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.action.SAVE",
                null,
                this,
                Radio78953_PlaylistManager.class);
        managerIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78953_playlist.json");
        // Tell the manager about the current playlist:
        Radio78953_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * starts that track.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every added entry uses the row position as its item id, which onContextItemSelected reads
     * back as the track index. Positions outside the playlist produce an empty menu, and a null
     * item gives a generic header and no track info entry.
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
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setTrackAsSound.
            if (ringtoneAllowed && hasPhone())
            {
                menu.add(GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio78953_activity_title);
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

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the activities that count as parents come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean reached = themeChecker.isReachable(this, "material");
        return reached;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted and a
     * request is still pending, the flow continues with the storage permission step; otherwise the
     * pending request is dropped. Other codes only go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingIndex != -1)
                {
                    requestSoundPermission(pendingType, pendingIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service; previous and next go
     * to the service only while it plays this playlist, and otherwise just move the playlist
     * cursor and redraw the list. The shuffle indicator toggles, and the repeat indicator cycles
     * through three modes.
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
                    // The service receives the activity playlist before PLAY, so play starts this
                    // list at its current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getActionPlay(),
                        null,
                        this,
                        audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE",
                        3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getActionPause(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getActionStop(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getActionPrevious(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Without playback of this list, previous only moves the highlighted current
                    // index; nothing is played.
                    if (playlist != null)
                    {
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
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getActionNext(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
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
                // Anything other than SEQUENTIAL counts as on, so the press switches back to
                // sequential.
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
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
                // Cycle it around OFF->ONE_TRACK->ALL_TRACKS->OFF
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode)
                {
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
            }
        }
    }

    /**
     * The item id carries the track position set by onCreateItemContextMenu. An id of -1 or an
     * unknown group goes to the superclass. Handled cases return true, and some set logEvent for
     * the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int group = item.getGroupId();
        int id = item.getItemId();
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }
        boolean logEvent = false;
        switch (group)
        {
        case GROUP_TRACK_INFO:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    // The live-stream check does not change the path; dialog 3's preparation
                    // chooses the fetcher for the pending item.
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        // The three sound groups share one order: check write-settings access first, then the
        // storage permission, then setTrackAsSound. Each step that waits on the user keeps the
        // group and position in the pending pair.
        case GROUP_SET_RINGTONE:
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    requestSoundPermission(GROUP_SET_RINGTONE, id);
                }
                else
                {
                    requestWriteSettingsPermission(GROUP_SET_RINGTONE, id);
                }
            }
            break;

        case GROUP_SET_NOTIFICATION_SOUND:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    requestSoundPermission(GROUP_SET_NOTIFICATION_SOUND, id);
                }
                else
                {
                    requestWriteSettingsPermission(GROUP_SET_NOTIFICATION_SOUND, id);
                }
            }
            break;

        case GROUP_SET_ALARM_SOUND:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    requestSoundPermission(GROUP_SET_ALARM_SOUND, id);
                }
                else
                {
                    requestWriteSettingsPermission(GROUP_SET_ALARM_SOUND, id);
                }
            }
            break;

        case GROUP_SHARE:
            if (shareAllowed)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        String text = describeTrack(audioItem);
                        // describeTrack wraps even an empty description in the listening_to
                        // format, so this fallback applies only when that format itself yields an
                        // empty string.
                        if (text.length() == 0)
                        {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            break;

        // Downloads a track and plays it when the download finishes. The PLAY intent for
        // AudioService carries the index, player type, playlist id, manager prefix, optional
        // title, and a second PendingIntent that reloads the playlist file. Each PendingIntent
        // gets a fresh IdGenerator request code, because PendingIntents with equal intents and the
        // same code would otherwise share one token and its extras.
        case GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    int requestCode = IdGenerator.next();
                    final Playlist thePlaylist = playlist;
                    final String itemTitle = audioItem.title;
                    Intent play = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                    play.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
                        id);
                    play.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE",
                        3);
                    if (thePlaylist != null)
                    {
                        play.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID",
                            thePlaylist.id);
                    }
                    play.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio78953_PlaylistManager.getPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty())
                    {
                        play.putExtra("net.mivorio.dev260045.app408352.extra.TITLE",
                            itemTitle);
                    }
                    Intent manager = Radio78953_PlaylistManager.createLoadIntent(this, "Radio78953_playlist.json");
                    play.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), manager, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this,
                        requestCode,
                        play,
                        0);
                    // The download goes through the bound cache service when there is one, or else
                    // through a DOWNLOAD intent with the autoplay flag and the play PendingIntent.
                    if (pendingIntent != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY",
                                true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                            startService(downloadIntent);
                        }
                        logEvent = true;
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Same eligibility rule as download-and-play: a downloadable, non-live item. The intent
        // fallback sets autoplay to false.
        case GROUP_DOWNLOAD:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (cacheService != null)
                    {
                        cacheService.downloadFile(audioItem.uri);
                    }
                    else
                    {
                        // Without AudioCacheService
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY",
                            false);
                        startService(downloadIntent);
                    }
                }
            }
            break;

        // Cancelling works only through the bound cache service; without it nothing happens.
        case GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && cacheService != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        // Resume uses the same path as play, since playTrack hands the index to the service.
        case GROUP_PLAY:
        case GROUP_RESUME:
            playTrack(id);
            logEvent = true;
            break;

        // Pause and stop act only when the row is the current track of the playlist the service
        // holds, so the menu cannot pause another list's playback.
        case GROUP_PAUSE:
            if (audioService != null && playlist != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (samePlaylist && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                    Intent pauseIntent = new Intent(audioService.getActionPause(),
                        null,
                        this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case GROUP_STOP:
            if (audioService != null && playlist != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (samePlaylist && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                    Intent stopIntent = new Intent(audioService.getActionStop(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        // Rewinds a track. For the current track of the service's playlist, it resets the service
        // position and the cache position. For any other track, only the cache position is set to
        // 0, which needs a bound cache service. The list is redrawn only if something was reset.
        case GROUP_RESET:
            if (audioService != null && playlist != null)
            {
                boolean reset = false;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (samePlaylist && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                    audioService.resetPosition();
                    if (cacheService != null)
                    {
                        cacheService.setPosition(playlist.getTrackUri(id), 0);
                    }
                    reset = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setPosition(playlist.getTrackUri(id), 0);
                    reset = true;
                }
                if (reset)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached file through the bound service, or else through a DELETE intent to
        // AudioCacheService.
        case GROUP_DELETE_FILE:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.deleteDownload(audioItem.uri);
                    }
                    else
                    {
                        // Without AudioCacheService
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        if (logEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the screen in order: toolbar title, controls inflated from the stub, button
     * listeners, the recycler, then instance state restore, the auto-play extra, and finally the
     * playlist. An expandable playlist is loaded through the manager unless the manager is already
     * busy. A fixed playlist is built from the resource arrays and shown at once. A busy manager
     * only restores the flags and the progress indicator.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78953_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // With NO_ID as the inflated id, the inflated controls keep the id given in their own
            // layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when the track info dialog was showing or an info fetch was pending at save time.
        // Either case changes the load age below.
        boolean hasTrackInfo;
        if (savedInstanceState != null)
        {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                hasTrackInfo = true;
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
                // The restored title is written to the view so it shows before any broadcast
                // arrives.
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            hasTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // While the manager is loading or expanding, no second request is started; its result
        // broadcast will still reach PlaylistManagerReceiver once onStart registers it.
        if (!Radio78953_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78953_track_types, R.array.Radio78953_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // A normal start accepts a saved playlist up to 24 hours old. When track info is
                // involved the age is 0, with the effect that ends that request.
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable lists skip the manager and its broadcasts, so
                // refreshPlaylistAdapter runs here with a ready playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio78953/radio_playlist_408352_260045_78953";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                    R.array.Radio78953_track_files,
                    R.array.Radio78953_track_titles,
                    R.array.Radio78953_track_descriptions,
                    R.array.Radio78953_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.owner = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start are these computed; after recreation both flags already
                // came from the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio78953_track_types, R.array.Radio78953_track_files);
            }
            if (Radio78953_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColor derive the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 is the indeterminate progress dialog shown
     * while info is fetched. Both OK and cancel on dialog 2 clear showingTrackInfo, so it is not
     * reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) { showingTrackInfo = false; } })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialogInterface) { showingTrackInfo = false; } })
                                .create();
        case 3:
            ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog(3) creates it again and onPrepareDialog starts a fresh fetch.
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialogInterface)
                {
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDlg;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar or removed. Refresh is kept only
     * when needRefresh is set, in which case it is stored in refreshItem and any deferred progress
     * is started. The superclass call receives the inflater and a false flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Any running info fetch is cancelled and the references are dropped, so a late callback finds
     * no pending item or task.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dispatches the options menu. Items that leave handled false are passed on to the superclass;
     * these include both shuffle items, after the mode has already been applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        // This item only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll row is saved before the rebuild so that refreshPlaylistAdapter can scroll
            // back to it.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
            {
                String text = "";
                // Share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, followed by the current item's URI. Without a current track in the
                // service, it describes the playlist's current item. If everything is empty, it
                // falls back to the app name in the listening_to format.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
        // handled stays false, so the superclass also receives these items after the mode change.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll row and player state are saved on every pause, so they survive even if the
        // process is killed later.
        savePlaylistState();
        retaining = false;
    }

    /**
     * Refills a managed dialog each time it is shown. For dialog 2, the five sections each show
     * their heading, divider and text only when the stored value is non-empty; the title shows a
     * placeholder instead. For dialog 3, the fetch for pendingItem is started here, so that
     * showing the progress dialog is what launches the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = null;
                View heading = null;
                View divider = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title shows the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the dialog is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout; before layout the
                            // ScrollView would clamp the offset to zero.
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
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            // Live streams are fetched by StreamInfoTask2 only when isNewBadHtml accepts the URI,
            // and otherwise shown at once with empty info. Other tracks use a tag reader:
            // AssetInfoTask for assets and StreamInfoTask for anything else. Each callback gets
            // this activity and the item, and the result reaches showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask2.ResultCallback callback = new Radio78953StreamInfoCallback(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoListener callback = new Radio78953TagInfoListener(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try
                        {
                            // Asset paths are relative to the playlist folder; for example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3". An empty or null folder
                            // leaves the URI as it is.
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio78953BlankTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // Without a pending item, such as after an unexpected show, the error runnable is
                // posted instead of starting a fetch.
                handler.post(new Radio78953TrackInfoErrorRunnable(this));
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound groups passed by requestSoundPermission, and each
     * sets pendingIndex as its sound type once granted. A denial does nothing. The pending pair is
     * cleared afterwards in every case, the superclass codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Granted
                setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Granted
                setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Granted
                setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Coming back from the stopped state, an expandable playlist is brought up to date. If the
     * manager reports EXPANDED it is expanded again; if SAVED, it is reloaded with the 24-hour
     * limit. The ad is refreshed first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio78953_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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
        // Marks that a configuration change is retaining the instance; onPause resets the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll offset is captured only while
     * the track info dialog is showing; otherwise the stored field value is kept and not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent carrying player type 3, unless a bind exists or
     * is already under way. Then it registers the player, ringtone and playlist receivers with the
     * local broadcast manager; the null checks keep them from being registered twice, and onStop
     * unregisters and clears them. Finally it refreshes the controls, which does nothing until the
     * service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        preferredMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in reverse: stops blinking and the progress loop, saves an expandable
     * playlist unless the manager is already saving or expanding, cancels the sync task, unbinds,
     * and unregisters the three receivers. The cached title and seek bar views are cleared so that
     * the next refresh looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        stopBlinking();
        if (timeView != null)
        {
            timeView.removeCallbacks(progressUpdater);
        }
        if (playlistExpandable && !Radio78953_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    /**
     * A status bar color of -1 means no swatch color, so the controls keep their background. The
     * text color always goes to applyToolbarColor, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int titleTextColor)
    {
        if (statusBarColor != -1)
        {
            toolbarColor = statusBarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Every screen of this activity uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions; receiving either
     * action changes nothing on this screen.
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
            else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager's results to the screen. Both loaded and expanded playlists take the
     * place of the playlist field, inherit the current repeat and shuffle modes, are synced with
     * the service and shown. The not-loaded case starts an expansion, and an expansion error hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Pass the new playlist to the service if it has none or is playing this one.
                boolean updateService = false;
                // Decided before the field is replaced, because the check compares the service's
                // playlist with the old activity playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = true;
                }
                // The modes are read from the old playlist before the swap, so the user's choices
                // carry over to the new one.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode mode2 = getPlaylistMode();
                Playlist loaded = Radio78953_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = mode2;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A loaded playlist is saved again at once; the expanded case relies on the
                    // manager's save-after-expanding flag instead.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isDownloadIndicatorEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();
                    // The blinking restarts because a paused service started no blinking on this
                    // new playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            }
            else if ("net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = true;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode mode2 = getPlaylistMode();
                Playlist expanded = Radio78953_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = mode2;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshProgress();
            }
            else if ("net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app408352.Radio78953.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws on a status string that names no PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The result is ignored, so a broadcast here leaves the screen unchanged.
            isCacheEnabled();
        }
    }

    /**
     * Turns player broadcasts into UI updates. Broadcasts are ignored unless the service holds
     * this playlist. State changes also redraw the list so row states follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw, since there is no guard
                // before the switch.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                    // Preparing shows the pause button at once and resets the time to "0:00"
                    // before any position arrives.
                    if (audioService != null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopBlinking();
                    if (progressBar != null)
                    {
                        progressBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                    // On stop the title is blanked, unless it already shows no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText("");
                    }
                    break;
                case Playing:
                    isDownloadIndicatorEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action))
            {
                // With the seek bar present, both the bar and the time are updated; otherwise only
                // the time text is.
                if (progressBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                isTimeDisplayEnabled();
                int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is blanked while the
                // service is stopped and the title does not already read no_track.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            // Only the ERROR action reaches the title update; TRACK_CHANGED and any other action
            // end here without effect.
            if (!"net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground reads every field through it.
         */
        Radio78953 activity;

        /**
         * Runs off the main thread and walks the playlist once, stopping early when cancelled. For
         * each track known to the cache, it clears the cached flag when storage is off or the file
         * is gone, and settles a DOWNLOADED entry as cached or NONE. With the player present, it
         * also queues auto-downloads, stops stale PLAYING or STREAMING states, and marks the
         * current track's state from the player. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // On another playlist, AudioItem.empty() stands in as the current item, so
                    // isCurrent is false for each row.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.sameAs(currentItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here comes from the entry fetched before the
                                // updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                // Playing gives STREAMING or PLAYING, depending on whether the
                                // service streams. Paused gives PAUSED. Any other player state
                                // leaves the track as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player, only the cached flag and the DOWNLOADED state are
                    // reconciled with the files, using the same rules as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The changed flag is boxed for the untyped AsyncTask result and read back in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. The list is redrawn only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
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
