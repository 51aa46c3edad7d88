/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it start intents for play, pause, stop, next and previous. The playlist is either built
 * in onCreate from resource arrays or, when expandable, loaded, expanded and saved by the
 * Radio187572_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop unbinds and unregisters them and saves an expandable playlist. Row context menus lead
 * to sharing, ringtone setting behind a storage and write-settings permission flow, a track-info
 * dialog filled by background tasks, and cache downloads. Dialog text, refresh flags and status
 * text are carried across recreation in the instance-state bundle.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter. The fields below are shared by the lifecycle
 * callbacks, the two service connections, the broadcast receivers and the posted runnables, all of
 * which read and replace them in place.
 */
public class Radio187572 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean ready = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Starting control colors; applyToolbarColors replaces controlColor once a toolbar theme text
     * color or a swatch text color is found, and derives themedControlColor from it.
     */
    private int controlColor = -536870913;
    private int themedControlColor = -536870913;
    /**
     * A value of -1 means not yet set; onCreate fills it, and the share paths pass it to
     * AppInfo.getTitle when no track text can be built.
     */
    int accentColor = -1;

    /**
     * True while the track-info dialog (id 2) is open. Its OK and cancel handlers clear it, and it
     * is saved so a recreated activity can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched for the progress dialog (id 3). A non-null value
     * survives recreation through the bundle and tells onCreate that a fetch was running.
     */
    AudioItem pendingTrack;
    /**
     * The pending ringtone action: the code is 1, 2 or 3 for ringtone, notification or alarm
     * sound, and the argument is the playlist index. Both are -1 when nothing is pending, and
     * every path that finishes or abandons the action resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private Playlist playlist;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra. It is consumed once
     * both the playlist and the audio service exist, either in the service connection or in
     * refreshAdapter, whichever comes second, and is then reset to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * serviceBound is set by the connection callback. serviceStarting marks a bind already
     * requested, so onStart and playTrack do not bind a second time before the connection arrives.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set when the activity is being retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    private LocalBroadcastManager localBroadcastManager;

    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private CacheLoader loadingTask;
    /**
     * needRefresh decides whether the refresh menu item stays in the menu; it is true for
     * expandable playlists. progressWhenReady records that refresh progress was asked for before
     * the menu item existed, so onCreateOptionsMenu can show it later.
     */
    private boolean needRefresh;
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Flipped by the blink runnable on each tick so the time text alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;

    TrackInfoTask trackInfoTask;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Vertical scroll offset of the track-info text. It is saved when the dialog is showing,
     * restored in onPrepareDialog, and reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the track-info dialog. loadTrackInfo fills them on the main thread, and they
     * round-trip through the instance-state bundle so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Compared by isNewHtml. A live-stream uri equal to this value skips the stream query in
     * onPrepareDialog and shows empty info instead. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation recorded at creation; -1 until onCreate reads it.
     */
    private int rotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Created with the thread that constructs the activity, so runnables posted from background
     * task callbacks run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view is missing, so it can
     * be restored after recreation and compared against the "no track" text.
     */
    private String statusText;

    /**
     * Builds share text for one track as "title (album, artist, year) link" inside the
     * listening_to string. Empty parts are dropped along with their commas. For example, title
     * "Song", album "A", an empty artist and year "1999" give "Song (A, 1999)", followed by " "
     * and the uri when hasLink is true. A null track formats an empty string into listening_to.
     */
    private String buildListeningText(AudioItem track)
    {
        String text = "";
        if (track != null)
        {
            text = track.title;
            // With no title, only the uri is used. There are no parentheses and no second link in
            // this case, so the uri is not repeated.
            if (text == null || text.length() == 0)
            {
                text = "";
                if (track.uri != null && track.uri.length() > 0)
                    text = track.uri;
            }
            else
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty. The first present part opens the list and each later present part
                // adds ", " before itself.
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                        text += year;
                    text += ")";
                }
                if (track.hasLink())
                {
                    // The space is added only when there is already text, so a bare link does not
                    // start with a blank.
                    if (text.length() > 0)
                        text += " ";
                    text += track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binderObj)
        {
            // The binder carries a reference to the service; later steps test audioService for
            // null before using it.
            audioService = (AudioService)((ServiceBinder)binderObj).serviceRef.get();
            serviceBound = true;
            // Brings the title, time and buttons up to date first. The blink helper is then
            // restarted when the service is paused on this playlist, because the paused state may
            // have been reached while unbound.
            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused && blinkHelper != null)
                blinkHelper.start();
            if (playlist != null && audioService != null)
            {
                Playlist albumTracks = audioService.getPlaylist();
                // If the service has no tracks, it is given this activity's playlist. If it
                // already holds the same list, this activity adopts the service's instance so that
                // both share one current index and state, and the adapter is switched to it. A
                // different non-empty list in the service is left alone.
                if (albumTracks == null || albumTracks.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPodcastMode(false);
                }
                else if (playlist.isSame(albumTracks))
                {
                    playlist = albumTracks;
                    audioService.playerType = 3;
                    audioService.setPodcastMode(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(albumTracks);
                }
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so playback of this list is not restarted. The request is cleared
                // either way, so it runs at most once.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binderObj)
        {
            // Once connected, the cache service is pointed at its working file and loads this
            // activity's own cache file.
            audioCacheService = (AudioCacheService)((ServiceBinder)binderObj).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio187572_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Also drops the loading task reference, because the service it worked against is
            // gone.
            cacheServiceBound = false;
            loadingTask = null;
        }
    };

    // toggles the current time text while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Sets the visibility from blinkState, then flips it, so successive ticks
                // alternate the time text between shown and hidden. Every place that stops the
                // helper sets the view back to VISIBLE, because stopping can leave it hidden.
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reuses a single Toast, so a rapid second message replaces the text of the first instead of
     * queuing behind it. Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which holds per-activity listIndex, playerState and
     * currentTrack.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, so refreshAdapter
     * can scroll back to it. It also saves the playlist's player state name and current index.
     * Nothing is written before the layout manager exists.
     */
    private void savePlayerState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    e.commit();
                }
            }
        }
    }

    /**
     * The playlist is passed to the manager through its static setter before the service starts,
     * so the SAVE request finds it. Completion is reported as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("net.mivorio.dev260045.app408352.Radio187572.PlaylistManager.action.SAVE", null,
            this, Radio187572_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio187572_playlist.json");
        Radio187572_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    /**
     * Asks the manager to read the saved playlist file, passing the age limit in milliseconds. The
     * outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        Intent i = new Intent("net.mivorio.dev260045.app408352.Radio187572.PlaylistManager.action.LOAD",
            null, this, Radio187572_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio187572_playlist.json");
        i.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(i);
    }

    /**
     * False when the service is not connected or there is no playlist. Otherwise the result
     * depends on Playlist.isSame, not on instance identity.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Picks the shuffle mode in this order: the stored PLAYLIST_MODE preference, then the activity
     * playlist's mode, then the service's mode, and finally SEQUENTIAL. A stored name that matches
     * no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (stored != null)
            mode = Playlist.ShuffleMode.valueOf(stored);
        if (mode == null)
        {
            // A playlist whose shuffleMode is null returns null from here, because the service is
            // consulted only when there is no playlist at all.
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Below Android M this is always true. From M on it follows Settings.System.canWrite, which
     * the user grants on a system settings screen.
     */
    private boolean canWriteSettings()
    {
        boolean haveWritePermission = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(!Settings.System.canWrite(this))
                haveWritePermission = false;
        }
        return haveWritePermission;
    }

    private void requestWriteSettingsAction(int requestCode, final int requestArg)
    {
        // first save these so we can do this action when we return from Settings
        permissionRequestCode = requestCode;
        // On OK the system write-settings screen opens with request code 50, and onActivityResult
        // resumes the saved action on return. Cancel, the negative button or dismissing the dialog
        // clears the saved code and argument.
        permissionRequestArg = requestArg;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri opens the write-settings page for this application instead
                    // of the general list.
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                    Radio187572.this.startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    Radio187572.this.permissionRequestCode = -1;
                    Radio187572.this.permissionRequestArg = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                Radio187572.this.permissionRequestCode = -1;
                Radio187572.this.permissionRequestArg = -1;
            }
        });
    }

    /**
     * The mode is applied to both the activity's playlist and the service's playlist, which may be
     * different objects, and is then persisted so getPlaylistMode returns it on later launches. A
     * null msg or an empty msg shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        if (audioService != null)
        {
            Playlist p = audioService.getPlaylist();
            if (p != null)
                p.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                // mode.name() needs a non-null mode; every caller passes an enum constant.
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the local playlist directly,
     * then is stored under REPEAT_MODE. Unlike shuffle, it is not read back from preferences here;
     * onCreate sets OFF for a built playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private static String getEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isNewHtml(String html)
    {
        // True for any non-null uri other than the last one recorded in lastBadHtml; null is never
        // treated as new.
        return (html != null && !html.equals(lastBadHtml));
    }

    private boolean cacheFileExists(String fileName)
    {
        // True only when the cache service is connected, the name is non-empty and a file exists
        // at the path the service maps it to.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // hands the new playlist to the audio service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist p = audioService.getPlaylist();
            if (p != null)
            {
                // Remapping is needed only when the service holds a list object other than this
                // activity's current one. If that list is not the same playlist as the new one,
                // the service is left untouched.
                if (!p.equals(playlist))
                {
                    if (!p.isSame(newPlaylist))
                        return;
                    int index = p.getCurrentIndex();
                    // The stored index is trusted only when it still points at the service's
                    // current item. For example, if the index is 3 but item 3 is no longer the
                    // item playing, the new list is searched for that item, first by item and then
                    // by uri, and -1 results when it is absent.
                    if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null)
                        {
                            index = newPlaylist.indexOf(track);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(track.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state so that row drawing and the
                // controls agree with what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass is called first because the lookups that follow need the content view it
        // installs.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio187572_activity_title);

        // The control bar placeholder is replaced by the radio_controls layout. With NO_ID the
        // inflated root keeps its own layout id instead of taking the stub's. If inflation returns
        // null, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // The buttons are looked up only when not yet cached, and each lookup is null-checked, so
        // a layout without one of them still works.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that its size does not depend on the adapter
        // contents, so item changes do not force a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the field as unset, so the value is read only once per instance.
        if (accentColor == -1)
            accentColor = AppInfo.getAppNameResId(this);

        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            // Restores UI state written by onSaveInstanceState; every key here must match the one
            // used there.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a fetch was in progress. This makes the playlist load
            // below use an age limit of 0.
            if (pendingTrack != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text also writes it to the title view and caches that view.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            gettingTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // onCreate does not set auto-play of the first track.
        autoPlayPending = false;
        // Unless the manager is loading or expanding, an expandable list is loaded from its saved
        // file, and a fixed list is built here from the resource arrays. Otherwise the result
        // arrives through PlaylistManagerReceiver instead.
        if (!Radio187572_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio187572_track_types,
                R.array.Radio187572_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Example: a fresh start with no dialog and no pending fetch passes 86,400,000 ms.
                // If the info dialog was open or a fetch was pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? (24 * 60 * 60 * 1000) : 0); // max age of 1 day
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays. It
                // gets automatic expansion, the preferred shuffle mode and repeat OFF, and its id
                // is the fully qualified class name, which is later sent as PLAYLIST_ID in
                // download-and-play intents.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio187572/radio_playlist_408352_260045_187572";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio187572_track_files,
                    R.array.Radio187572_track_titles, R.array.Radio187572_track_descriptions,
                    R.array.Radio187572_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                // The adapter is created or updated right away, because no broadcast will deliver
                // this list.
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy, the expandable flag is computed only on a fresh start,
            // since a recreated activity already restored it from the bundle. The playlist itself
            // arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio187572_track_types,
                    R.array.Radio187572_track_files);
                needRefresh = playlistExpandable;
            }
            // If an expansion is running, its progress indicator is shown, or deferred through
            // progressWhenReady until the menu exists.
            if (Radio187572_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            rotation = d.getRotation();
        // Passing -1 colors the controls from the toolbar theme until a palette swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsAction. The
        // saved action runs only if the permission was granted and both the code and argument were
        // saved; otherwise both are reset.
        if (requestCode == 50)
        {
            if(canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionRequestArg != -1)
                    startRingtoneAction(permissionRequestCode, permissionRequestArg);
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        // The superclass still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the storage-permission requests made by startRingtoneAction. A
        // granted result applies the matching tone type to the saved playlist index, and other
        // codes go to the superclass.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reached on every path, so a denied, cancelled or unrelated result also clears any
        // pending ringtone action.
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    private void startRingtoneAction(int requestCode, int itemIndex)
    {
        // first save these so we can do this action when we get the permission (or come back from settings)
        permissionRequestCode = requestCode;
        // Without storage permission, the request is made either after an explanation dialog,
        // which reuses permissionRequestCode as its request code, or directly.
        // onRequestPermissionsResult then finishes the action.
        permissionRequestArg = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {   // Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's
                // response! After the user sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio187572.this, new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Radio187572.this.permissionRequestCode = -1;
                            Radio187572.this.permissionRequestArg = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        Radio187572.this.permissionRequestCode = -1;
                        Radio187572.this.permissionRequestArg = -1;
                    }
                });
            }
            else
            {   // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
                // The callback method gets the result of the request.
            }
        }
        else
        {
            // With permission already granted, the action runs immediately. A code other than 1, 2
            // or 3 does nothing, but the saved values are still cleared.
            switch (requestCode)
            {
            case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    private void setRingtoneFromItem(int itemIndex, int ringtoneType)
    {
        // The checks run in order: external storage mounted, a playlist present, a valid index
        // with a track, not a live stream, and a phone present when the type is the ringtone. Each
        // failure shows its own long toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem track = null;
                if (playlist.isValidIndex(itemIndex))
                    track = playlist.getItem(itemIndex);
                if (track != null)
                {
                    if (track.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // launch a service that sets the track as the tone for the ringtone type
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only a reported PHONE_TYPE_NONE counts
     * as a device without one.
     */
    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // See if this device has a phone (even if no service) -- data-only devices do not have phones, such as WiFi-only tablets
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three RingtoneManager types to display names used in toasts. Any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId = 0;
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener is attached to both buttons, so each listener tells them apart by the
        // button constant it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The managed dialogs are id 2, the track-info dialog, and id 3, an indeterminate progress
        // dialog shown while info is fetched. Other ids go to the superclass.
        Dialog dialog = null;
        switch (id)
        {
        case 2:
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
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
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // Cancel stops the running fetch and removes the dialog, so the next
                    // showDialog(3) builds a fresh one. The fetch task is then gone and cannot
                    // call back into a closed dialog. With no task running, cancel changes no
                    // state.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 2:
            // Each optional section, artist, album, year, shoutcast and description, shows its
            // heading, divider and text only when its string is non-empty, and is set to GONE
            // otherwise. An empty title falls back to the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                      trackInfoTitle : getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after layout has measured the
                            // new text. Scrolling before that could be clamped against the old
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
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
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
            // Preparing the progress dialog is what starts the fetch. A live stream whose uri is
            // new uses StreamInfoTask2. A live stream whose uri equals lastBadHtml shows empty
            // info at once. An asset uses AssetInfoTask, and any other track uses StreamInfoTask.
            // Each started task is stored so cancel and onDestroy can stop it.
            AudioItem track = pendingTrack;
            if (track != null)
            {
                final AudioItem thisTrack = track;
                if (track.trackType.isLiveStream()) // declared live stream
                {
                    if (isNewHtml(track.uri))
                    {
                        pendingTrack = thisTrack;
                        StreamInfoTask2.ResultCallback infoCallback = new Radio187572StreamInfoResultCallback(this, thisTrack);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(infoCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(track.uri);
                    }
                    else
                        loadTrackInfo(track, TrackInfo2.empty());
                }
                else // file or asset
                {
                    pendingTrack = thisTrack;
                    TrackInfoListener infoCallback = new Radio187572TrackInfoListenerImpl(this, thisTrack);
                    if (track.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetName = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set. For example,
                            // folder "radio" and uri "a.mp3" open "radio/a.mp3", while a null or
                            // empty folder opens "a.mp3".
                            String filename = ("".equals(folder) || folder == null)
                                    ? assetName
                                    : folder + "/" + assetName;
                            assetTask.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Radio187572LoadTrackInfoRunnable(this, thisTrack));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(track.uri);
                    }
                }
            }
            else
            {
                // With no pending track, for example after the fetch was cleared before the dialog
                // was prepared, an error runnable is posted to the handler instead.
                if (handler != null)
                {
                    handler.post(new Radio187572ShowErrorRunnable(this));
                }
            }
            break;
        }
    }

    void loadTrackInfo(final AudioItem track, final TrackInfo2 result)
    {
        // The task and pending track are cleared at once on the calling thread. The dialog swap
        // itself is posted to the handler, so it happens on the UI thread even when a background
        // result calls this method.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // The empty result is recognised by reference comparison with
                    // TrackInfo2.empty(), and so is a null result. Both fall back to the bare
                    // track title with no server section.
                    if (result != null && result != TrackInfo2.empty())
                    {
                        String sep = System.getProperty("line.separator");
                        // The song title from the server goes below the station title after a
                        // blank line. For example, "Station" and "Tune" give "Station", an empty
                        // line, then "Tune", using the platform line separator.
                        trackInfoTitle = (result.getSongTitle().length() > 0)
                            ? track.title + sep + sep + result.getSongTitle()
                            : track.title;
                        // Any non-zero serverStatus counts as online. The server section is built
                        // as five lines: status, current and unique listeners, peak, maximum and
                        // bitrate.
                        String status = getString(result.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + sep;
                        String current = getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + sep;
                        String peak = getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + sep;
                        String max = getString(R.string.metadata_max_listeners,
                            result.maxListeners) + sep;
                        String bitrate = getString(R.string.metadata_bitrate,
                            result.bitrate);
                        trackInfoShoutcast = status + current + peak + max + bitrate;
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so their sections are hidden, and the
                    // description comes from the playlist entry, not from the server.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view cannot be found, so the text still
        // survives recreation.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void updateControls(boolean startingOrPlaying)
    {
        boolean showPlayButton = false;
        // The play button is hidden and the pause button shown only when the caller reports
        // playing or starting and the service is playing this playlist. In every other case play
        // is shown and pause is hidden.
        if (startingOrPlaying && isPlayingThisPlaylist())
            showPlayButton = true;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPlayButton ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPlayButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu has not been
     * created yet, progressWhenReady is set so onCreateOptionsMenu can show it later.
     */
    private void updateRefreshItem()
    {
        boolean startRefresh = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startRefresh = false;
        }
        progressWhenReady = startRefresh;
    }

    /**
     * Also clears the deferred request, so a later menu creation does not show stale progress.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    private void expandPlaylist()
    {
        // The manager receives a seed playlist through its static setter, with the same name,
        // modes and id as the one built in onCreate, together with the four resource array ids and
        // the file name. It is asked to save after expanding, and the result comes back as
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio187572.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio187572_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio187572/radio_playlist_408352_260045_187572";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio187572_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio187572_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio187572_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio187572_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio187572_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio187572_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem(); // show the progress indicator while the playlist is expanded
    }

    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;
        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps its adapter across reloads.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187572));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls back to the row saved by savePlayerState, or to row 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Pending auto-play is handled here as well as in the service connection, because either
        // the playlist or the service may become available last. It starts only if the service is
        // stopped, or paused on another list, and the request is cleared in both cases.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // The track is read from the adapter, so a position the adapter cannot resolve does
        // nothing beyond moving the playlist's current index. Without a connected service nothing
        // is played either.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (track != null && audioService != null)
        {
            // The service gets this playlist and the track position through a play intent started
            // as a service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPodcastMode(false);
            Intent i = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            i.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
            startService(i);
            // Dropping the cached title view makes the next syncPlaybackUi fetch the title from
            // the service again.
            trackTitleView = null;
            // If the service is not yet bound, the same intent is used to bind, and the connection
            // callback then syncs the UI.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                syncPlaybackUi();
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative row indices are ignored.
        if (index >= 0)
        {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Mirrors the keys read in onCreate. The pending track is written only when a fetch is in
        // progress.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written and onCreate falls back to 0.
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs each time the screen leaves the foreground, so the saved list position and player
        // state are current before any stop or kill.
        savePlayerState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reads the player type preference each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with player type 3. It is skipped when a bind is already
        // done or pending, so repeated onStart calls cannot stack connections.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent i = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null,
                this, AudioService.class);
            i.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, which keeps registrations paired across start and stop.
        if (audioReceiver == null)
        {
            IntentFilter f = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            f.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            f.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            f.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, f);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter f = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            f.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, f);
        }
        if (playlistReceiver == null)
        {
            IntentFilter f = new IntentFilter("net.mivorio.dev260045.app408352.Radio187572.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("net.mivorio.dev260045.app408352.Radio187572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("net.mivorio.dev260045.app408352.Radio187572.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("net.mivorio.dev260045.app408352.Radio187572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("net.mivorio.dev260045.app408352.Radio187572.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, f);
        }
        // Has no effect while audioService is null; the connection callback syncs again once the
        // service arrives.
        syncPlaybackUi();
    }

    private void syncPlaybackUi()
    {
        // Nothing changes unless the service is playing this playlist. When the service is active,
        // the title is taken from it only if the title view is not yet cached, and the time shows
        // the current position or "0:00" when the position is -1.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Any pending update is removed before the next one is posted a second later,
                    // so at most one update chain runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setCurrentTimeText("0:00");
            updateControls(audioService.isPlaying());
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved when leaving the screen, unless the manager is already
        // saving it.
        if (playlistExpandable && !Radio187572_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is tied to serviceBound. The flags are cleared so the next onStart binds
        // again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up again after restart. This also lets
        // the next syncPlaybackUi set the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        // Blinking is stopped with the time text left visible, and the one-second updates are
        // removed so that no callback runs while stopped.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio187572_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled so its callback does not act on a destroyed activity.
        // The pending track and service reference are dropped as well.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. The manager's last status chooses
        // the step: EXPANDED expands again from resources, and SAVED reloads the saved file with a
        // one-day age limit.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio187572_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000); // max age of 1 day
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        boolean showActions = false;
        // When sharing is enabled, the share item is always shown in the toolbar with its own
        // icon; otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only when needRefresh is set, and any deferred progress request
        // is shown now that the item exists. Without it, refreshMenuItem is nulled so the progress
        // helpers do nothing.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, showActions);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Each item was added with the action as its group and the playlist index as its item id
        // (see onCreateItemContextMenu). An id of -1 goes straight to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        // Cases that break out of the switch still reach the final return true. Only the default
        // case and the -1 id defer to the superclass.
        switch (item.getGroupId())
        {
        case 4:
            if (shareEnabled)
            {
                // Shares the selected row's text as plain text. The app title is used when the
                // built text is empty, and a missing playlist or track shows a toast instead.
                Intent shareIntent = null;
                String message;
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        message = buildListeningText(track);
                        if (message.length() == 0)
                            message = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        case 1:
            // Each tone type runs only if its feature flag is on. It needs the write-settings
            // permission first; if that is missing, the action is saved and the permission screen
            // is requested. The codes 1, 2 and 3 match those in onRequestPermissionsResult.
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                    startRingtoneAction(1, itemId);
                else
                    requestWriteSettingsAction(1, itemId);
                return true;
            }
            break;
        case 2:
            if (notificationSoundEnabled)
            {
                if (canWriteSettings())
                    startRingtoneAction(2, itemId);
                else
                    requestWriteSettingsAction(2, itemId);
                return true;
            }
            break;
        case 3:
            if (alarmSoundEnabled)
            {
                if (canWriteSettings())
                    startRingtoneAction(3, itemId);
                else
                    requestWriteSettingsAction(3, itemId);
                return true;
            }
            break;
        case 6:
            // Storing the track and showing dialog 3 starts the fetch, because onPrepareDialog for
            // that dialog launches the info task.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(itemId);
                if (track != null)
                {
                    boolean liveStream = track.trackType.isLiveStream();
                    pendingTrack = track;
                    showDialog(3);
                }
            }
            return true;
        case 16:
            // Pause and stop act only when the selected row is the current item of the playlist
            // the service is playing.
            if (audioService != null && playlist != null
                    && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId))
            {
                audioService.playerType = 3;
                audioService.setPodcastMode(false);
                Intent i = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(i);
                return true;
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId))
            {
                audioService.playerType = 3;
                audioService.setPodcastMode(false);
                Intent i = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(i);
                return true;
            }
            break;
        case 18:
            // Restart-from-start resets the service position and the cached progress for the
            // current item. For any other item only the cached progress is reset, and only when
            // the cache service is connected. The rows are redrawn after either change.
            if (audioService != null && playlist != null)
            {
                boolean updateAdapter = false;
                if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setPodcastMode(false);
                    audioService.resetPosition();
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                    updateAdapter = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                    updateAdapter = true;
                }
                if (updateAdapter)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case 12:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(itemId);
                // Only downloadable, non-live tracks are queued. With the cache service bound the
                // uri is queued directly; otherwise a DOWNLOAD intent with auto-play off starts
                // the service.
                if (track != null && track.isDownloadable() && !track.trackType.isLiveStream())
                {
                    if (audioCacheService != null)
                        audioCacheService.queueDownload(track.uri);
                    else
                    {
                        Intent i = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", track.uri);
                        i.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                        startService(i);
                    }
                    return true;
                }
            }
            break;
        case 11:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(itemId);
                // Download-then-play packs a PLAY intent for AudioService with the row index,
                // player type 3, playlist id, manager prefix and title. It also adds a
                // PendingIntent wrapping the manager's load intent for the playlist file, and
                // hands all of this to the cache service to fire after the download.
                if (track != null && track.isDownloadable() && !track.trackType.isLiveStream())
                {
                    // Separate IdGenerator.next() request codes keep the two PendingIntents
                    // distinct, so one does not replace the other.
                    int requestCode = IdGenerator.next();
                    String title = track.title;
                    Intent pending = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null,
                            this, AudioService.class);
                    pending.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", itemId);
                    pending.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    if (playlist != null)
                        pending.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", playlist.id);
                    pending.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio187572_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty())
                        pending.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                    Intent loadIntent = Radio187572_PlaylistManager.createLoadIntent(this, "Radio187572_playlist.json");
                    pending.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, pending, 0);
                    if (pendingIntent != null)
                    {
                        // The bound service is called directly with auto-play set. Otherwise the
                        // same request goes through a DOWNLOAD intent carrying the pending play
                        // intent.
                        if (audioCacheService != null)
                            audioCacheService.download(track.uri, false, true, pendingIntent);
                        else
                        {
                            Intent i = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", track.uri);
                            i.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                            i.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(i);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case 15:
        case 14:
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        case 19:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(itemId);
                if (track != null)
                {
                    // Deletion goes through the bound cache service when it is available, and
                    // otherwise through a DELETE intent that starts it.
                    if (audioCacheService != null)
                        audioCacheService.deleteCachedFile(track.uri);
                    else
                    {
                        Intent i = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", track.uri);
                        startService(i);
                    }
                    return true;
                }
            }
            break;
        case 13:
            // Cancelling a download needs the bound cache service; there is no intent fallback for
            // it.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem track = playlist.getItem(itemId);
                if (track != null)
                {
                    audioCacheService.cancelDownload(track.uri);
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Nothing is added for an invalid index. The header is the track title, and the info entry
        // appears only when the row has a track.
        String menuTitle = "";
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem track = playlist.getItem(index);
            if (track != null)
            {
                menuTitle = track.title;
                menu.setHeaderTitle(menuTitle);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs a phone, matching the check in setRingtoneFromItem.
            if (ringtoneEnabled && hasPhone())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:
                if (audioService != null)
                {
                    // Play hands the service this playlist and starts its current index, or 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    i.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.prev:
                // When the service is playing this list, previous and next go to the service.
                // Otherwise only the local selection moves and the rows are redrawn; nothing is
                // played.
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                    startService(i);
                }
                else
                {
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
                break;
            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(i);
                }
                else
                {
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
                break;
            case R.id.indicator_shuffle:
                // The shuffle indicator flips between SEQUENTIAL and SHUFFLE based on
                // getPlaylistMode, and toasts the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF. A missing playlist or a null mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            // The list position is saved before expanding, so refreshAdapter scrolls back to it
            // when the expanded list arrives.
            savePlayerState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // The shuffle items leave handled false, so the superclass also receives them after the
        // mode is set.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
        case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
        case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
        case R.id.stop:
            {
                handled = true;
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(i);
                }
            }
            break;
        case R.id.share:
            {
                handled = true;
                String listeningTo = "";
                // Share prefers the service's now-playing text, unless it equals the "no track"
                // text, and adds the current item's link. When the service is not active, the text
                // is built from the playlist's current item. If nothing is built, the app title is
                // used.
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0)
                    {
                        if (!title.equals(getString(R.string.no_track)))
                            listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasLink())
                    {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;
            }
        }
        // Items not handled here go to the superclass, and its answer is returned.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Turns local broadcasts from the audio service into title, time, button and blink updates.
     * Every broadcast is ignored unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing state or one that is not an enum constant, so the
                // service must send an exact PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows the new title and the pause button, stops blinking and resets
                // progress to zero.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updateControls(true);
                    if (blinkHelper != null && currentTimeView != null)
                    {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets the seek bar and time, shows play, and stops blinking. Status
                // text other than the "no track" message is blanked.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updateControls(false);
                    if (blinkHelper != null && currentTimeView != null)
                    {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(""); // hide status text
                    break;
                case Playing:
                    // syncPlaybackUi restarts the one-second progress updates for the new
                    // playback.
                    syncPlaybackUi();
                    updateControls(true);
                    if (blinkHelper != null && currentTimeView != null)
                    {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // Paused shows play and starts blinking the time text, which the other states
                    // stop.
                    updateControls(false);
                    if (blinkHelper != null)
                        blinkHelper.start();
                    break;
                default:
                    break;
                }
                // The rows are redrawn after every state change so each row can show its current
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action))
            {
                // The time text is updated in both branches; the seek bar is moved only if it has
                // been looked up.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" message. While the service is stopped, a
                // new text replaces a visible status with blank, keeping the screen clear after a
                // stop.
                if (message == null || message.length() == 0)
                    message = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        message = ""; // hide status text
                setTrackTitle(message);
            }
            else
            if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action))
            {
                // A service error message is shown in place of the track title.
                String message = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace the activity's playlist
     * and are passed on to the service and adapter. A missing saved file triggers an expansion,
     * and an expansion error ends the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio187572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one. A service with no list counts as the same.
                boolean playingSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio187572_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    // A loaded list keeps the current list's repeat mode and the shuffle mode from
                    // getPlaylistMode. Whatever the file held for those is overwritten.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service remaps its current item onto the new list, then
                    // the adapter shows it, then the merged modes are written back to the file.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // When the service was on the old list or had none, it takes the new instance
                    // so both sides share it.
                    if (playingSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }
            else
            if ("net.mivorio.dev260045.app408352.Radio187572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no usable saved file exists, the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else
            if ("net.mivorio.dev260045.app408352.Radio187572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio187572_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    // Same merge as for a loaded list, except that nothing is saved here, because
                    // the expand request already asked the manager to save.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when no playlist came back, so the indicator does not
                // stay on.
                hideRefreshProgress();
            }
            else
            if ("net.mivorio.dev260045.app408352.Radio187572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("net.mivorio.dev260045.app408352.Radio187572.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String success = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (success != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // an expansion error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(success);
                    switch (status)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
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
     * Runs about once a second while playing. It reads the position from the service, writes the
     * seek bar and time text, or "0:00" when the position is -1, and reposts itself on the same
     * view only while the service reports playing, so pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            int position = 0;
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int swatchBgndColor, int swatchTextColor)
    {
        // A background of -1 means no swatch, and the control bar's color is left unchanged. The
        // text color is applied in either case.
        if (swatchBgndColor != -1)
        {
            toolbarColor = swatchBgndColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(swatchTextColor);
    }

    private void applyToolbarColors(int newColor)
    {
        // With -1, the text color comes from the toolbar theme if one is set; without a theme the
        // previous controlColor stays. themedControlColor is derived from controlColor and the
        // theme, while the buttons and texts below are tinted with controlColor.
        if(newColor == -1)
        {
            int colorThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorThemeId != 0)
            {
                newColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, colorThemeId));
                controlColor = newColor;
            }
        }
        else
            controlColor = newColor;
        themedControlColor = controlColor;
        int colorThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorThemeId != 0)
            themedControlColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, colorThemeId), controlColor);
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(controlColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(controlColor);
        image = (ImageView)findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reconciles the cache service's records for every playlist item with files on disk and with
     * live playback, off the UI thread. It returns true when anything changed, so onPostExecute
     * can redraw the rows. isCancelled is checked before each item so a cancel from onStop ends
     * the loop early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean needRefresh = false;
            if (playlist != null && audioCacheService != null)
            {
                boolean useCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoCacheTrackQueue = CacheSettings.isAutoDownloadEnabled();
                // With the audio service connected, playback states are corrected as well. Without
                // it, the later branch only reconciles the cached flags with the files.
                if (audioService != null)
                {
                    boolean playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                    // When another list is playing, an empty item stands in for the current one,
                    // so no row here matches it.
                    AudioItem track = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    needRefresh = false;
                    for (int i = 0; i < count; i++)
                    {
                        if (!isCancelled())
                        {
                            AudioItem item = playlist.getItem(i);
                            if (item != null)
                            {
                                String uri = item.uri;
                                boolean currentItem = item.isSameAs(track);
                                if (audioCacheService.hasCacheItem(uri))
                                {
                                    CacheItem ci = audioCacheService.getCacheItem(uri);
                                    if (ci.cached)
                                    {   // the item is marked as cached but its file is not usable
                                        // The cached flag is cleared when caching is disabled or
                                        // the recorded file is gone.
                                        if (!(useCachedFiles && cacheFileExists(ci.fileName)))
                                        {
                                            audioCacheService.setCached(uri, false);
                                            needRefresh = true;
                                        }
                                    }
                                    else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // A finished download that is not yet marked cached
                                        // becomes cached if its file is usable. Otherwise its
                                        // state drops back to NONE.
                                        if (useCachedFiles && cacheFileExists(ci.fileName))
                                            audioCacheService.setCached(uri, true);
                                        else
                                            audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                        needRefresh = true;
                                    }
                                    CacheItem.CacheState cache = ci.state;
                                    // With auto-download on, queued, downloadable, non-live items
                                    // are queued again with the service.
                                    if (autoCacheTrackQueue && cache == CacheItem.CacheState.QUEUED)
                                    {
                                        if (item.isDownloadable() && !item.trackType.isLiveStream())
                                            audioCacheService.queueDownload(item.uri);
                                    }
                                    else if (cache == CacheItem.CacheState.PLAYING || cache == CacheItem.CacheState.STREAMING)
                                    {   // only the current item of the playing playlist can be playing or streaming
                                        // A stale PLAYING or STREAMING mark on any row other than
                                        // the current item of the playing list becomes STOPPED.
                                        // For example, with this list playing item 2, a leftover
                                        // PLAYING on item 4 is reset, and item 2 is set again by
                                        // the block below.
                                        if (!playingThisPlaylist || !currentItem)
                                        {
                                            audioCacheService.setCacheState(uri, CacheItem.CacheState.STOPPED);
                                            needRefresh = true;
                                        }
                                    }
                                }
                                if (playingThisPlaylist)
                                {
                                    // The current item of the playing list is marked STREAMING or
                                    // PLAYING while playing, and PAUSED while paused. Other
                                    // service states leave its record unchanged.
                                    if (currentItem)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            if (audioService.isStreaming())
                                                audioCacheService.setCacheState(uri, CacheItem.CacheState.STREAMING);
                                            else
                                                audioCacheService.setCacheState(uri, CacheItem.CacheState.PLAYING);
                                            needRefresh = true;
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            audioCacheService.setCacheState(uri, CacheItem.CacheState.PAUSED);
                                            needRefresh = true;
                                        }
                                    }
                                }
                            }
                        }
                        else
                            break;
                    }
                }
                else
                {
                    int count = playlist.size();
                    needRefresh = false;
                    for (int i = 0; i < count; i++)
                    {
                        if (!isCancelled())
                        {
                            AudioItem item = playlist.getItem(i);
                            if (item != null)
                            {
                                String uri = item.uri;
                                if (audioCacheService.hasCacheItem(uri))
                                {
                                    CacheItem ci = audioCacheService.getCacheItem(uri);
                                    if (ci.cached)
                                    {   // the item is marked as cached but its file is not usable
                                        if (!(useCachedFiles && cacheFileExists(ci.fileName)))
                                        {
                                            audioCacheService.setCached(uri, false);
                                            needRefresh = true;
                                        }
                                    }
                                    else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (useCachedFiles && cacheFileExists(ci.fileName))
                                            audioCacheService.setCached(uri, true);
                                        else
                                            audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                        else
                            break;
                    }
                }
            }
            // The result is boxed as a Boolean, which onPostExecute unboxes.
            return new Boolean(needRefresh);
        }

        @Override
        protected void onPostExecute(final Object needRefresh)
        {
            // A cancelled task does not redraw, and the rows are redrawn only when some record
            // changed.
            if (!isCancelled())
            {
                if ((Boolean) needRefresh && recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
