/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback through
 * a bound AudioService. When the track resources are expandable, the playlist comes from the
 * Radio215560_PlaylistManager service, which answers with local broadcasts to
 * PlaylistManagerReceiver. Otherwise it is built at once from resource arrays. onStart binds the
 * audio service and registers the receivers, and onStop unbinds and unregisters them, so service
 * calls and broadcast updates only happen between those two callbacks. The playlist field, the
 * audioService reference and two preference files are the shared state. Context menu choices lead
 * to ringtone setting with a two-step permission flow, sharing, cache actions and a track info
 * dialog.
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

import net.mivorio.dev260045.app408352.AudioService.PlaybackState;
import net.mivorio.dev260045.app408352.CacheItem.CacheState;
import net.mivorio.dev260045.app408352.Playlist.AdvanceMode;
import net.mivorio.dev260045.app408352.Playlist.ExpandMode;
import net.mivorio.dev260045.app408352.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app408352.Playlist.RepeatMode;
import net.mivorio.dev260045.app408352.Playlist.ShuffleMode;
import net.mivorio.dev260045.app408352.PlaylistAdapter.ContextMenuListener;
import net.mivorio.dev260045.app408352.PlaylistAdapter.ItemClickListener;

/**
 * Acts as the click target for the control buttons and as the item click and context menu listener
 * for PlaylistAdapter, so list rows and buttons report back into this activity.
 */
public class Radio215560 extends MivorioActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {

    // Context menu groups
    private static final int sRINGTONE = 1;
    /**
     * Context menu group ids, together with sRINGTONE above. onContextItemSelected switches on the
     * group id. The three sound groups also serve as runtime permission request codes, so
     * onRequestPermissionsResult can map a result back to the sound type.
     */
    private static final int sNOTIFICATION = 2;
    private static final int sALARM = 3;
    private static final int sSHARE = 4;
    private static final int sDOWNLOAD = 12;
    private static final int sSTREAM = 11;
    private static final int sDELETE = 19;

    /**
     * Ids for the managed dialogs. onCreateDialog builds each dialog once and onPrepareDialog
     * refills it each time it is shown.
     */
    private static final int DIALOG_ITEM_INFO = 2;
    private static final int DIALOG_WAITING_FOR_INFO = 3;

    private static boolean enabled = true;

    /**
     * Starts at -1 as a "not yet set" marker. onCreate fills it from AppInfo.getAppNameResId, and
     * the share paths pass it to AppInfo.getAppName for the fallback share text.
     */
    int appColor = -1;
    private int toolbarColor;

    /**
     * The row list and its layout manager. savePlaybackState reads the first fully visible row
     * from the layout manager, and refreshList scrolls back to it.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayout;

    /**
     * Local broadcast receivers. Each is non-null only between onStart and onStop, and the null
     * checks in onStart prevent a second registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Static, so one checker serves every instance. isParentReachable asks it with the key
	 * "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();
    private LocalBroadcastManager broadcastManager;

	/**
	 * Holds a "set as sound" request while the user answers a permission dialog or the system
	 * settings screen. -1 means nothing is pending. Each deny, cancel and permission result resets
	 * both fields.
	 */
	private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;

    private MenuItem refreshItem;
    /**
     * refreshActive records that the refresh spinner should be showing. It is set when
     * startRefreshAction runs before the menu item exists, so onCreateOptionsMenu can expand the
     * item later. needRefresh decides whether the refresh menu item is kept at all. Both survive
     * recreation through the saved instance state.
     */
    private boolean refreshActive;
    private boolean needRefresh;
    /**
     * True when the track resources describe a playlist that the manager service must load or
     * expand. It decides whether onStop saves and onRestart reloads the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean retained;

    private CacheUpdateTask cacheTask;

    // Track info dialog
    private View trackInfoView;

    /**
     * The last text given to setTrackTitle. It is kept in the saved state, so the title survives
     * recreation even before the service reconnects.
     */
    private String statusText;
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog. loadTrackInfo fills them, onPrepareDialog displays them,
     * and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	AudioItem pendingItem;
    TrackInfoTask infoTask;
	/**
	 * Compared by isNewBadHtml. When a live stream's uri equals this value, the stream info fetch
	 * is skipped and the dialog shows no server details. It is volatile because info callbacks may
	 * touch it from another thread.
	 */
	volatile String lastBadHtml;

    /**
     * themeColor tints the control icons and texts. resolvedColor is the same color after
     * ThemeUtils.getTintColor is applied against the toolbar theme. Both start as a mostly opaque
     * white until applyToolbarColor runs.
     */
    private int themeColor = 0xdfffffff;
    private int resolvedColor = 0xdfffffff;

    /**
     * The list shown on screen. After binding it may be replaced by the service's own playlist
     * object, so the UI and the service share one cursor.
     */
    private Playlist playlist;

    /**
     * autoPlayTrack comes from the launching intent extra "AutoPlayTrack", with -1 meaning none.
     * It is consumed once, either in refreshList or in onServiceConnected, whichever finds both
     * the playlist and the service first.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader progressTimer;

    private SeekBar seekBar;
	private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Toast toast = null;

	/**
	 * serviceBound is true only between onServiceConnected and unbinding or disconnection.
	 * bindPending covers the gap between bindService and the callback, so onStart does not bind
	 * twice.
	 */
	private boolean serviceBound = false;

	private boolean bindPending = false;

	/**
	 * Each flag gates one context menu entry in onCreateItemContextMenu, and onContextItemSelected
	 * checks it again before acting.
	 */
	private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareVisible = true;

	/**
	 * Phase of the paused-state blink: the next blinker tick shows the time view when true and
	 * hides it when false.
	 */
	private boolean blinkOn = false;
	/**
	 * Created during construction, so it posts to the main looper. loadTrackInfo and the info
	 * error paths use it to reach the UI thread.
	 */
	private final Handler handler = new Handler();
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

    /**
     * Inflates audio_main as the activity layout, in response to the base class's setContentView
     * hook.
     */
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
	protected boolean isDetailActivity() {
		return false;
	}
			

	/**
	 * The parent activity counts as reachable when the shared checker reports it for the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
			
	/**
	 * Names of the activities that can act as this screen's parent, read from a string-array
	 * resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
	    return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio215560_activity_title);
	}
	
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    /**
     * Builds the UI, restores dialog and status state, then either builds the playlist at once or
     * asks the manager service for it. The service is bound later, in onStart, so no playback call
     * happens here.
     */
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Every receiver in this class registers with this local manager, so their broadcasts stay
        // inside the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio215560_activity_title);

        // Swaps the radio_controls layout into the placeholder. The stub stays null after its
        // first inflation, and then its content is simply looked up.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) controlsStub.setVisibility(View.GONE);
        }

        // Fields are reused when already set. Each button found gets this activity as its click
        // listener, which routes it into onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Rows share one fixed size, which lets RecyclerView skip re-measuring the list when the
        // adapter changes.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
		listLayout = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayout);

        // The -1 check keeps a value that is already set.
        if (appColor == -1) appColor = AppInfo.getAppNameResId(this);

        boolean restoreInfoDialog = false;

        // Restores the state written by onSaveInstanceState. The keys must match those written
        // there exactly.
        if (savedInstanceState != null) {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        restoreInfoDialog = showingTrackInfo;
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the wait dialog was up when the activity was destroyed,
			// so the info flow counts as restoring too. That forces a zero max age below instead
			// of the 24-hour one.
			if (pendingItem != null) restoreInfoDialog = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	        // The restored text goes straight to the title view, so the screen shows something
	        // before the service reconnects.
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) setTrackTitle(statusText);

            // Both flags are restored so a refresh spinner that was running comes back once the
            // menu is created.
            refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no automatic playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only a non-negative autoPlayTrack can start playback automatically from this screen.
        autoPlayFirst = false;

        // When the manager is not busy, the playlist is loaded (expandable resources) or built
        // here. When it is loading or expanding, this activity only waits for its broadcast.
        if (!Radio215560_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio215560_track_types, R.array.Radio215560_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The max age sent is 86400000 ms, which is 24 hours. It drops to 0 when the track
                // info dialog is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoreInfoDialog ? 86400000L : 0L);	// 24 hours
            }
            else {
                // Non-expandable resources: the playlist is built in place from the four parallel
                // arrays, and it gets the same path, order and id scheme that reloadPlaylist uses.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio215560/radio_playlist_408352_260045_215560";
                PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Radio215560_track_files,
                        R.array.Radio215560_track_titles,
                        R.array.Radio215560_track_descriptions,
                        R.array.Radio215560_track_types);
                // Shuffle comes from the stored play order, repeat starts off, and the class name
                // serves as the playlist id for isSameAs checks against the service.
                trackExpander.expandMode = ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlayOrder();
                trackExpander.repeatMode = RepeatMode.OFF;
                trackExpander.id = getClass().getName();

                playlist = trackExpander.build();
                refreshList();
            }
        }
        else {
            // On first launch the flags are computed here, because the manager's later broadcast
            // relies on them. After recreation they were restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio215560_track_types, R.array.Radio215560_track_files);
                needRefresh = playlistExpandable;
            }

            // When an expansion is already running, the spinner is shown, or noted for the menu if
            // it does not exist yet.
            if (Radio215560_PlaylistManager.isExpanding(this)) startRefreshAction();
        }

		// The hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null, in which case the rotation stays at -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
        // -1 asks applyToolbarColor for the toolbar theme's own text color, since no palette
        // swatch exists yet.
        applyToolbarColor(-1);
    }

	/**
	 * Asks the manager service to load the saved JSON playlist if it is no older than age
	 * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver, and NOT_LOADED triggers reloadPlaylist.
	 */
	private void loadPlaylist(long age) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app408352.Radio215560.PlaylistManager.action.LOAD", null, this, Radio215560_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio215560_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
	    startService(loadIntent);
	}

    /**
     * Rebuilds the playlist from the track resources in the manager service, then saves it. The
     * manager gets a playlist carrying only the path, modes and id, and then receives the resource
     * ids. PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends the spinner started at the end.
     */
    private void reloadPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app408352.Radio215560.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio215560_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio215560/radio_playlist_408352_260045_215560";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();

        // The manager's current playlist is set before the EXPAND intent is sent.
        Radio215560_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio215560_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio215560_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio215560_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio215560_track_types);

        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio215560_playlist.json");
        // The manager is asked to write the expanded list to the same file that loadPlaylist
        // reads.
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The spinner is shown right away, or recorded in refreshActive when the menu does not
        // exist yet.
        startRefreshAction();
    }

	/**
	 * Binds the current playlist to the list, restores the saved scroll row, then runs any pending
	 * auto-play. A null trackList returns before any of that.
	 */
	private void refreshList() {
		if (trackList == null) return;

		// The adapter is created once. Later calls only swap its playlist, so the view keeps its
		// adapter instance.
		if (trackList.getAdapter() == null) {
	    	trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio215560));
	    }
		else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Scrolls to the row saved by savePlaybackState, or to row 0 when nothing was saved.
		SharedPreferences uiPrefs = this.getPreferences(MODE_PRIVATE);
		if (uiPrefs != null) {
			int top = uiPrefs.getInt("listIndex", 0);
            if (listLayout != null) listLayout.scrollToPosition(top);
		}

        // Auto-play needs both a playlist and a bound service. Without them the request waits, and
        // onServiceConnected performs it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				// Reads as isStopped() || (isPaused() && !sameList). Example: with autoPlayTrack 2
				// and the service paused on this same list, nothing plays, so a paused session of
				// this list is not restarted. The request is still cleared.
				boolean shouldPlay = audioService.isStopped()
					|| audioService.isPaused() && !sameList;

				if (shouldPlay) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                boolean shouldPlay = audioService.isStopped()
                        || audioService.isPaused() && !sameList;

                if (shouldPlay) playTrack(0);
            }
            else {
                // Neither auto-play request is pending, so the method returns before reaching the
                // reset below.
                return;
            }
            autoPlayFirst = false;
        }
	}

	/**
	 * Hands the playlist to the manager and asks it to write the JSON file. The static
	 * setCurrentPlaylist is how the playlist reaches the service, since the intent carries only
	 * the file name.
	 */
	private void savePlaylist() {
		Intent storeIntent = new Intent("net.mivorio.dev260045.app408352.Radio215560.PlaylistManager.action.SAVE", null, this, Radio215560_PlaylistManager.class);
		storeIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio215560_playlist.json");
        // The manager's current playlist is set before the SAVE intent is sent.
        Radio215560_PlaylistManager.setCurrentPlaylist(playlist);
		startService(storeIntent);
	}

	/**
	 * A row tap plays that row. Negative positions, such as a row the adapter no longer has, are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position) {
        if (position < 0) return;
		playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
	}	

	/**
	 * Cancels any running info fetch so its callback finds no pending item, and drops the service
	 * reference.
	 */
	protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
	}

    /**
     * Binds the audio service, unless bound or binding already, and registers the three receivers.
     * refreshPlayerState then updates the controls at once when the service is still connected,
     * and does nothing otherwise.
     */
    protected void onStart() {
		super.onStart();

        // The preferred player type is read on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

		// Player type 3 is passed here and in each play request from this screen. BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !bindPending) {
			bindPending = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

        // Listens for state, title, position, track and error broadcasts from the audio service.
        // The matching unregister is in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }


        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio215560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio215560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio215560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio215560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio215560.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

		// On a first start audioService is still null, so this returns, and onServiceConnected
		// performs the refresh instead.
		refreshPlayerState();
    }

	/**
	 * Second step of "set as sound". It saves the request, then asks for external storage write
	 * permission if needed, with a rationale dialog first when the platform advises one. With the
	 * permission already held it hands off to setAsSound straight away.
	 */
	private void requestSetAsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		// The sound type doubles as the permission request code, so onRequestPermissionsResult
		// knows which sound to set.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// OK requests the permission. Cancel, back or tapping outside clears the pending
			// request, so a later result cannot act on it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio215560.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
                showPermissionDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			// Permission already held: the type maps to its RingtoneManager constant. Other types
			// do nothing.
			switch (type) {
			case sRINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case sNOTIFICATION:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case sALARM:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The request finished here, so nothing stays pending.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

    /**
     * Both buttons share one listener, which tells OK from Cancel by the which argument. The
     * cancel listener covers back and taps outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Releases everything onStart set up. It saves the playlist, cancels the cache task, unbinds,
     * unregisters the receivers, and stops the spinner, the blinking and the progress updates.
     */
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding.
        if (playlistExpandable) {
            if (!Radio215560_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }

	    // Cancel background thread to update cache state
	    if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// bindPending is cleared along with serviceBound, so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
            bindPending = false;
		}

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

	    // Cached views are cleared, so later calls look them up again in the current layout.
	    trackTitleView = null;

	    seekBar = null;
	    stopRefreshAction();
	    // onServiceConnected starts blinking again after the next bind if playback is still paused.
	    stopBlinking();
	    // Stops the once-per-second progress loop posted on the time view.
	    if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
    }

	/**
	 * Stores the scroll row and playback cursor each time the screen leaves the foreground.
	 */
	protected void onPause() {
		super.onPause();

		savePlaybackState();

        retained = false;
	}

	/**
	 * Returning from the background refreshes the ad and picks the expandable playlist up again.
	 * It re-expands when the manager's stored status is EXPANDED, and reloads the saved file (max
	 * 24 hours old) when it is SAVED.
	 */
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
            PlaylistStatus status = Radio215560_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
		super.onResume();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Dispatches control clicks by view id. Every branch needs a bound service except prev and
	 * next, which move the local cursor when the service is not playing this list.
	 */
	@Override
	public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
			// The service gets this playlist before the play request, so the track index in the
			// intent refers to it. Without a playlist the index sent is 0.
			if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                String playAction = audioService.getPlayAction();
                Intent startIntent = new Intent(playAction, null, this, audioService.getClass());
                startIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
                String pauseAction = audioService.getPauseAction();
                Intent startIntent = new Intent(pauseAction, null, this, audioService.getClass());
                startService(startIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
                String stopAction = audioService.getStopAction();
                Intent startIntent = new Intent(stopAction, null, this, audioService.getClass());
                startService(startIntent);
			}
		}
	    else if (id == R.id.prev) {
			// Prev and next go through the service only when it plays this playlist. Otherwise
			// only the on-screen cursor moves and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				// Do previous within playlist
				String prev = audioService.getPrevAction();
				Intent prevIntent = new Intent(prev, null, this, audioService.getClass());
				startService(prevIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
        }
        else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				// Do next within playlist
				String next = audioService.getNextAction();
				Intent nextIntent = new Intent(next, null, this, audioService.getClass());
				startService(nextIntent);
			}
			else {
	            if (playlist != null) {
		            playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
	            }
	            else {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
			}
        }
        else if (id == R.id.indicator_shuffle) {
    		// Toggles between the two play orders, stores the choice and shows which one is now
    		// active.
    		if (ShuffleMode.SEQUENTIAL == getPlayOrder()) {
                setPlayOrder(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
    		else {
                setPlayOrder(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
        else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A null playlist or
			// null repeat mode counts as OFF.
			RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeat) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Syncs the title, time text, progress loop and button visibility with the service. It only
	 * acts while the service plays this playlist.
	 */
	private void refreshPlayerState() {
        if (audioService == null || !isPlayingThisPlaylist()) return;
        if (audioService.hasTrack()) {
            // The title is read only when the view is not cached. playTrack clears the cache,
            // which makes the next refresh show the new track's text.
            if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

            // A position of -1 shows as "0:00".
            int pos = audioService.getPosition();
			if (pos != -1) setCurrentTimeText(TimeFormatter.format(pos));
            else setCurrentTimeText("0:00");
            if (audioService.isPlaying() && currentTimeView != null) {
                // The callback is removed before it is posted again, so repeated refreshes keep a
                // single one-second update chain.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
			}
        }
        else {
            setCurrentTimeText("0:00");
        }

        // When the service is not on this list, the method returned early, so the buttons there
        // keep their last state.
        updatePlayControls(audioService.isPlaying());
    }
	
    /**
     * Writes the first fully visible row, the player state and the current track index to this
     * activity's preferences. NO_POSITION, for example on an empty list, is stored as 0.
     */
    private void savePlaybackState() {
        if (listLayout != null) {
			int top = listLayout.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) top = 0;
			SharedPreferences uiPrefs = this.getPreferences(MODE_PRIVATE);
			if (uiPrefs != null) {
				SharedPreferences.Editor editor = uiPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", top);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
    }

    /**
     * This file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the per-activity
     * preferences that hold the scroll row.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

	/**
	 * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
	 * when the playlist can be refreshed.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
				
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

        // refreshItem is kept so startRefreshAction and stopRefreshAction can expand and collapse
        // it. A spinner requested before the menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshActive) startRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		// Hands the menu to the base class's three-argument onCreateOptionsMenu, passing false as
		// its last argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Handles toolbar items. Items that leave result false, including the shuffle items, are then
	 * offered to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = false;
	    switch(item.getItemId()) {
        case R.id.refresh:
			Radio215560.this.savePlaybackState();
            Radio215560.this.reloadPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
        // The shuffle items store the order without a toast, and with result still false they also
        // reach the superclass.
        case R.id.shuffle_mode_off:
            setPlayOrder(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlayOrder(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                String stopAction = audioService.getStopAction();
                Intent startIntent = new Intent(stopAction, null, this, audioService.getClass());
                startService(startIntent); 
            }
            result = true;
            break;
		case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	result = true;
			break;
		case R.id.share:
			// The share text is built from the service's now-playing text plus a shareable uri.
			// When nothing is playing it comes from the playlist's current item. Example: now
			// playing "Morning Show" with a shareable uri gives the listening_to string for
			// "Morning Show", then a space, then the uri.
			String s = "";

			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(Radio215560.this.getString(R.string.no_track))) {
					s = Radio215560.this.getString(R.string.listening_to, trackName);
				}

                // A shareable uri is added even when the now-playing text was empty or was the
                // no_track placeholder, in which case it becomes the whole text.
                AudioItem curItem = audioService.getCurrentItem();
                if (curItem != null && curItem.hasShareableUri()) {
                    if (s.length() > 0) s += " ";
                    s += curItem.uri;
                }
			}
			else {
                // With the service idle, a current index of -1 leaves the text empty for the
                // fallback below.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    s = buildNowPlayingText(currentItem);
				}
			}
			
			// An empty text falls back to "listening to" followed by the app name.
			if (s.length() == 0) s = Radio215560.this.getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, s);
			startActivity(shareIntent);
						
			result = true;
			break;
		default:
			break;
        }
	    if (!result && super.onOptionsItemSelected(item)) result = true;
	    return result;
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog shows.
		// Otherwise the last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
                // Group 6 opens the track info flow, and it is added only when the row has an
                // item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, as tablets without telephony cannot
			// take a ringtone.
			if (canSetRingtone && isPhoneAvailable()) menu.add(sRINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			if (canSetNotification) menu.add(sNOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

			if (canSetAlarm) menu.add(sALARM, position, 0, R.string.audio_context_menu_alarm_sound);

			if (canShare) menu.add(sSHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Routes a context choice by group id, with the row position taken from the item id. Groups 13
	 * through 18 are also handled by number, for menus that supply them. Unhandled groups, and
	 * handled groups that cannot act, return true without any action.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// -1 means the item did not come from a row menu, so the superclass gets it.
		if (position == -1) return super.onContextItemSelected(item);
		Intent intent = null;
		boolean playlistChanged = false;
		switch (item.getGroupId()) {
		case sRINGTONE:
			// First step of the sound flow: the WRITE_SETTINGS grant is needed before the storage
			// permission is asked for.
			if (canSetRingtone) {
				if (canWriteSettings()) requestSetAsPermission(sRINGTONE, position);
                else requestWriteSettingsPermission(sRINGTONE, position);
				return true;
			}
			break;
		case sNOTIFICATION:
			if (canSetNotification) {
				if (canWriteSettings()) requestSetAsPermission(sNOTIFICATION, position);
				else requestWriteSettingsPermission(sNOTIFICATION, position);
				return true;
			}
			break;
		case sALARM:
			if (canSetAlarm) {
				if (canWriteSettings()) requestSetAsPermission(sALARM, position);
				else requestWriteSettingsPermission(sALARM, position);
				return true;
			}
			break;
		// Shares the chosen row with the same text format as the toolbar share.
		case sSHARE:
			if (canShare) {
                if (playlist != null) {
                    AudioItem music = playlist.getItem(position);
                    if (music != null) {
                        String s = buildNowPlayingText(music);
                        if (s.length() == 0) {
                            s = getString(R.string.listening_to, AppInfo.getAppName(this, appColor)); }

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                        intent = shareIntent;
                    }
			        else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			        }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
		        if (intent != null) {
			        startActivity(intent);
			        return true;
		        }
			}
			break;
		// Only remote, non-live items can be cached. The bound cache service is called directly,
		// and without it an intent starts the service with autoplay off.
		case sDOWNLOAD:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
	            // The remaining cases leave the switch and return true without doing anything.
	            if (audioItem != null && audioItem.isRemote() && !audioItem.mediaUri.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
                        return true;
					}
					else {
						Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
			    }
            }
			break;
		// Downloads the item and plays it afterwards. A PendingIntent wraps a PLAY request for
		// this row, and the cache service fires it when ready. It also carries a PendingIntent
		// that reloads this playlist file.
		case sSTREAM:
            int notificationId;
		    if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
			    if (audioItem != null && audioItem.isRemote() && !audioItem.mediaUri.isLiveStream()) {
                    // A fresh id keeps this request's PendingIntent apart from earlier ones, since
                    // intents that differ only in extras count as equal.
                    notificationId = IdGenerator.next();

                    Playlist p = playlist;
                    final String title = audioItem.title;

                    Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    if (p != null) playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", p.id);
                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio215560_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);

                    Intent loadIntent = Radio215560_PlaylistManager.createLoadIntent(this, "Radio215560_playlist.json");
                    // PendingIntents that differ only in extras count as equal, and with flags 0
                    // an existing one is returned unchanged. Each one therefore takes a fresh
                    // request code from IdGenerator.next().
                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    // getService can return null, and then no download starts and an error toast
                    // shows.
                    PendingIntent contentIntent = PendingIntent.getService(this, notificationId, playIntent, 0);

                    if (contentIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, contentIntent);
						}
						else {
							Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", contentIntent);
							startService(downloadIntent);
						}
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;
			    }
		    }
			break;
		// Stops an ongoing download for the row. It needs the bound cache service, as there is no
		// intent fallback.
		case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.stopDownload(audioItem.uri);
                    return true;
                }
            }
            break;
		// Deletes the cached file for the row, directly when bound and by intent otherwise.
		case sDELETE:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
	            if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteDownload(audioItem.uri);
                        return true;
					}
					else {
						Intent deleteIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
			    }
            }
			break;
		// Stores the row item and shows the wait dialog. onPrepareDialog then starts the fetch for
		// pendingItem, so the assignment must come first.
		case 6:
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(position);
				if (infoItem != null) {
					infoItem.mediaUri.isLiveStream();
					pendingItem = infoItem;
					showDialog(DIALOG_WAITING_FOR_INFO);
				}
			}
			return true;
        // Resets the saved progress of a row to 0. For the track the service is on, the service
        // position is reset and auto-start turned off too. The list redraws only when something
        // changed.
        case 18:
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // The first branch needs the service to be on this list and this row to be
                // current. The second branch only needs the cache service.
                if (sameList && playlist.isCurrent(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
                    audioService.resetPosition();
	                if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
					playlistChanged = true;
                }
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
					playlistChanged = true;
				}

                if (playlistChanged) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        // Pause and stop act only on the row the service is currently playing from this list.
        case 16:
            if (audioService != null && playlist != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean nowPlaying = sameList && playlist.isCurrent(position);
                if (nowPlaying) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(intent);
	                return true;
                }
            }
			break;
        case 17:
            if (audioService != null && playlist != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean nowPlaying = sameList && playlist.isCurrent(position);
                if (nowPlaying) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
	                return true;
                }
            }
            break;
		// Both group ids start playback of the row, the same as a row tap.
		case 14:
        case 15:
	        playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
	        return true;
		// Unknown groups go to the superclass instead of being claimed.
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

    /**
     * Builds "listening to" text for one item. It is the title followed by an artist, album, year
     * group in parentheses, then the uri when shareable. An item without a title uses its uri, and
     * a null item gives the format with an empty value.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist empty, album "LP", year "1999" gives "Song (LP,
                // 1999)". With only the year set it gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) title += ", " + year;
                        }
                        else if (hasYear) title += year;
                    }
                    title += ")";
                }

                // The uri goes after a space. The title is non-empty on this path, so the
                // separator is added each time.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                text = title;
            }
            else {
                String itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format string.
        String prefix = getString(R.string.listening_to, text);
        return prefix;
    }

	/**
	 * Moves the playlist cursor, then asks the service to play that index. It binds first if
	 * needed, and otherwise refreshes the controls at once. Without a service the cursor still
	 * moves, but nothing plays.
	 */
	private void playTrack(int position) {
	    if (playlist != null) playlist.setCurrentIndex(position);

        // The item comes from the adapter, so a position the adapter does not have yields no item
        // and no playback.
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = (AudioItem) adapter.getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
			startService(startIntent);

            // Clearing the cached view makes refreshPlayerState fetch the new now-playing text.
            trackTitleView = null;
			// When not bound, the play intent is also used for binding. onServiceConnected then
			// refreshes the screen.
			if (!serviceBound) {
				bindPending = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
                refreshPlayerState();
			}
        }
	}

	/**
	 * Records the text in statusText before showing it, so the saved state matches the screen even
	 * when the view is missing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * Shows pause while this playlist plays and play otherwise. Playback of another list counts as
	 * not playing here.
	 */
	private void updatePlayControls(boolean playing) {
		// Show the appropriate play/pause UI
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

    /**
     * Puts the bar and time text back to the start after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Blinking marks the paused state. stopBlinking also makes the time visible again, so it
     * cannot stay hidden after a blink.
     */
    private void startBlinking() {
        if (blinker != null) blinker.start();
    }

    /**
     * The time view is made visible only when it is cached. Without it the blinker is not stopped
     * either.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Last step of "set as sound". It checks mounted storage, a valid row, a non-live item and,
     * for ringtones, a phone radio. Then it passes the item, folder and sound type to
     * SetRingtoneService.
     */
    private void setAsSound(final int listIdx, final int ringtoneType) {

		// Without mounted external storage nothing can be written, so a toast names the sound type
		// and the method returns.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

        AudioItem item = null;
        if (playlist != null) {
			if (playlist.isValidIndex(listIdx)) {
				item = playlist.getItem(listIdx);
			}
			
			// An invalid index leaves item null and shows the "could not get item" toast.
			if (item != null) {
				if (item.mediaUri.isLiveStream()) {
	                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// Ringtones are refused on devices without telephony. Notification and alarm
				// sounds are still allowed.
				if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
                // The playlist folder goes along so the service can locate the item's file.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Maps a RingtoneManager type to its display name. Callers in this class pass only the three
     * handled types.
     */
    private String soundTypeName(int ringtoneType) {
		int typeId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeId = R.string.alarm_sound;
			break;
		// Any other type is a programming error, so an exception is thrown rather than a blank
		// name returned.
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeId);
	}

	/**
	 * Explains why the WRITE_SETTINGS grant is needed, then opens that system screen for this
	 * package with request code 50. onActivityResult continues the flow when the grant was given.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
                    // Result is checked in onActivityResult
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:net.mivorio.dev260045.app408352")), 50);
					break;
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
        showPermissionDialog(message, listener, cancelListener);
	}

    /**
     * The request code is the sound type from requestSetAsPermission. A granted result sets that
     * sound for the saved track, and a denial does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case sRINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case sNOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;                
        case sALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;                
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
	}

	/**
	 * Request code 50 is the return from the WRITE_SETTINGS screen. The grant is checked again,
	 * because the result code does not show whether the user enabled it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Granted: it continues to the storage permission step with the saved request.
				// Otherwise the request is dropped.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestSetAsPermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

    /**
     * Creates the info dialog and the indeterminate wait dialog. The info dialog's view is kept in
     * trackInfoView for onPrepareDialog and the scroll save.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
        // OK and cancel both clear showingTrackInfo, so the dialog is not brought back after
        // recreation.
        case DIALOG_ITEM_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
                    });
			dialog = builder.create();
			break;
		// Returned directly, because the progress dialog needs no builder.
		case DIALOG_WAITING_FOR_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the wait cancels the fetch and forgets the pending item. removeDialog
            // makes the next request build a fresh dialog. With no task running, the cancel does
            // nothing more.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
					if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                    	removeDialog(DIALOG_WAITING_FOR_INFO);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
        return dialog;
    }

	/**
	 * Refills the info dialog from the track fields, and for the wait dialog starts the fetch that
	 * loadTrackInfo completes.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_ITEM_INFO:
			// Returns without filling unless the info is meant to show and the view exists.
			if (!showingTrackInfo || trackInfoView == null) return;
			TextView textView;
			// Title
			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

			// Artist
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			// Album
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			// Year
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			// Shoutcast info
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
				
			// Description
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

					// Restore scroll position after the text has been set
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			break;
        // Picks a fetch for the pending item. A live stream uses StreamInfoTask2 unless its uri is
        // the last one recorded as bad HTML. An asset uses AssetInfoTask with the file descriptor,
        // and anything else uses StreamInfoTask on the uri.
        case DIALOG_WAITING_FOR_INFO:
			if (pendingItem != null) {
				final AudioItem infoItem = pendingItem;
                // A live stream whose uri matches lastBadHtml skips the network and shows the
                // basic info with TrackInfo2.none().
                if (pendingItem.mediaUri.isLiveStream()) {
					if (isNewBadHtml(pendingItem.uri)) {
						pendingItem = pendingItem;
                        StreamInfoTask2.ResultCallback callbacks = new Radio215560StreamInfoCallback(this, pendingItem);
                        StreamInfoTask2 dialogTask = new StreamInfoTask2(callbacks);
						infoTask = dialogTask;
                        dialogTask.execute(pendingItem.uri);
					}
					else {
						// loadTrackInfo then closes the wait dialog and shows the item's own title
						// and description.
						loadTrackInfo(pendingItem, TrackInfo2.none());
					}
				}
				else {
					pendingItem = pendingItem;
                    TrackInfoListener callbacks = new Radio215560TagInfoListener(this, pendingItem);

                    // Asset items are opened from the app's assets, under the playlist folder when
                    // one is set. Other items are read by StreamInfoTask from their uri.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        infoTask = assetTask;
                        try {
                            String fullPath = pendingItem.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                fullPath = playlist.folder + "/" + fullPath;
                            }
                            AssetFileDescriptor afd = Radio215560.this.getAssets().openFd(fullPath);
							assetTask.execute(afd);
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the task and item are dropped and a
                            // runnable posted on the main thread shows blank info for the item.
                            e.printStackTrace();
                            infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio215560BlankTrackInfoRunnable(this, infoItem));
							}
                        }
                    }
                    else {
                        StreamInfoTask metadataTask = new StreamInfoTask(callbacks);
                        infoTask = metadataTask;
                        metadataTask.execute(pendingItem.uri);
                    }
				}
			}
			else {
				// No pending item, as after recreation: the waiting dialog is closed with a toast.
				if (handler != null) {
					handler.post(new Radio215560TrackInfoErrorRunnable(this));
				}
			}
			break;
        }
	}

	/**
	 * Completes an info fetch. The task state is cleared at once, then work is posted to the main
	 * thread, where the wait dialog is closed, the dialog fields are filled and the info dialog is
	 * shown.
	 */
	void loadTrackInfo(final AudioItem item, final TrackInfo2 result) {
        // The fields are cleared before posting, so a cancel from the wait dialog finds no task to
        // cancel.
        infoTask = null;
        pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_WAITING_FOR_INFO);
                    String shoutcast = "";
                    // TrackInfo2.none() marks a fetch that produced nothing, and it is compared by
                    // identity.
                    if (result != null && result != TrackInfo2.none()) {
                        // The platform line separator joins the dialog text. For example, item
                        // "Radio One" with server title "Live Now" shows "Radio One", a blank
                        // line, then "Live Now".
                        String nl = System.getProperty("line.separator");
                        String resultTitle = result.getTitle();
						// An empty server title leaves just the item title.
						trackTitle = (resultTitle.length() > 0) ? item.title + nl + nl + resultTitle : item.title;
                        // A non-zero status counts as online. The following lines list current and
                        // unique listeners, then peak, maximum and bitrate.
                        int statusId = (result.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline;
						shoutcast = Radio215560.this.getString(statusId) + nl
                            + Radio215560.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
							+ Radio215560.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
							+ Radio215560.this.getString(R.string.metadata_max_listeners, result.maxListeners) + nl
 							+ Radio215560.this.getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackTitle = item.title;
                    }
					// Artist, album and year are cleared, because stream info does not provide
					// them. The description comes from the playlist item, and the scroll starts at
					// the top.
					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ITEM_INFO);
					// Called only for its check of the uri against lastBadHtml.
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Before Android M the permission is granted at install, so only M and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
	}

	/**
	 * A device counts as having a phone unless its phone type is NONE. A missing TelephonyManager
	 * also counts as having one.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml. A null uri gives false.
	 */
	private boolean isNewBadHtml(String urlString) {
		if (urlString == null) return false;
		else if (!urlString.equals(lastBadHtml)) return true;
		return false;
	}

	/**
	 * Play order comes from the stored PLAYLIST_MODE first. Without one it comes from the
	 * playlist, then from the service, then defaults to SEQUENTIAL.
	 */
	private ShuffleMode getPlayOrder() {
        ShuffleMode playOrder = null;
        SharedPreferences prefs = getAudioPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // ShuffleMode.valueOf throws IllegalArgumentException for a stored name that is not a
        // constant of the enum.
        if (savedMode != null) playOrder = ShuffleMode.valueOf(savedMode);
        if (playOrder == null) {
            if (playlist != null) playOrder = playlist.shuffleMode;
            else if (audioService != null) playOrder = audioService.getShuffleMode();
            else playOrder = ShuffleMode.SEQUENTIAL;
        }
		return playOrder;
	}

	/**
	 * Applies the order to both the on-screen and the service playlist, which may be one object.
	 * It then stores it so getPlayOrder prefers it later.
	 */
	private void setPlayOrder(ShuffleMode playOrder, String toastMessage) {
		if (playlist != null) playlist.shuffleMode = playOrder;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = playOrder;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

    /**
     * Sends the repeat mode to the service and the local playlist and stores it. A null or empty
     * message means no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queuing.
	 */
	private void showToast(final String s) {
		if (s == null || s.length() == 0) return;
        if (toast == null) toast = Toast.makeText(Radio215560.this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(s);
            toast.show();
        }
	}

    /**
     * Receives the palette colors for the toolbar. A swatch of -1 leaves the controls background
     * unchanged, and the title color still goes to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int swatchTitleRGB) {
        if (swatchRGB != -1) {
            toolbarColor = swatchRGB;
            LinearLayout controlContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlContainer != null) controlContainer.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(swatchTitleRGB);
	}

    /**
     * Picks the control color: -1 means use the toolbar theme's text color, any other value is
     * used as given. resolvedColor holds the theme's tint of that color. The icons and texts below
     * use themeColor itself.
     */
    private void applyToolbarColor(int swatchRGB) {
        if (swatchRGB == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                swatchRGB = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                themeColor = swatchRGB;
            }
        }
        else {
            themeColor = swatchRGB;
        }
        // Without a toolbar theme attribute, resolvedColor stays equal to themeColor.
        resolvedColor = themeColor;
        int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            resolvedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }

        // Style the play/pause icons and text
        ImageView play = (ImageView)findViewById(R.id.play);
        // SRC_IN replaces each icon's color with themeColor and keeps its shape.
        if (play != null) play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) titleTextView.setTextColor(themeColor);

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) currentTimeTextView.setTextColor(themeColor);

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the controls from audio service broadcasts. Every broadcast is dropped unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This check also drops broadcasts while the service is not bound, because
            // audioService is null then.
            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState constant name. Each state sets the buttons
                // and the blinking to match.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayControls(true);
                    stopBlinking();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
					break;
                case Stopped:
                    resetSeekBar();
                    updatePlayControls(false);
                    stopBlinking();
                    // On stop the title is blanked, unless it already shows the "no track"
                    // placeholder.
                    boolean statusSet = statusText != null && !statusText.equals(getString(R.string.no_track));
					if (statusSet) setTrackTitle("");
					break;
                case Playing:
					refreshPlayerState();
                    updatePlayControls(true);
                    stopBlinking();
					break;
                case Paused:
                    updatePlayControls(false);
                    startBlinking();
					break;
                default:
                    break;
                }
                // So progress is updated
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are formatted with TimeFormatter. The bar moves only when it is
                // cached.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
            }
            else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the "no track" placeholder.
                String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                String status;
                // A non-empty text that arrives after the service stopped is blanked, unless the
                // title already shows the placeholder, so a stale track name does not come back.
                if (text != null && text.length() != 0) {
                    status = text;
                    // Ignore updates for end of track
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						status = "";
                    }
                }
                else {
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);
            }
            else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives playlist manager broadcasts. LOADED and EXPANDED both adopt the manager's current
     * playlist, keep the current repeat mode, set the play order, sync it with the service and redraw.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The playlist manager's current playlist is the shared hand-off point, and each
            // branch reads it after the matching broadcast.
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app408352.Radio215560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service has no
                // playlist or is on the old one, and only then is the service switched to the new
                // object.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeat = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode order = getPlayOrder();
                // The play order is read before the new playlist is adopted, so the stored order
                // is applied to it.
                Playlist loadedPlaylist = Radio215560_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
					syncPlaylist(playlist);
					refreshList();
					// Once loaded, the playlist is saved again.
					savePlaylist();
					// The service adopts the new playlist only when it had none or was on this
					// one, so playback of another list is not taken over.
					if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

					refreshPlayerState();

				    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
					    startBlinking();
				    }
                }
            }
            else if ("net.mivorio.dev260045.app408352.Radio215560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The file is missing or stale, so the playlist is rebuilt from the track
				// resources.
				reloadPlaylist();
            }
            else if ("net.mivorio.dev260045.app408352.Radio215560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same handling as LOADED, without the save, because the expand request asks
                // the manager to save on its own.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeat = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode order = getPlayOrder();
                Playlist loadedPlaylist = Radio215560_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
					syncPlaylist(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager has no playlist to offer.
                stopRefreshAction();
            }
            else if (!"net.mivorio.dev260045.app408352.Radio215560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app408352.Radio215560.PlaylistManager.broadcast.ERROR".equals(action)) {
                // For ERROR broadcasts the status extra names a PlaylistStatus. Only an expansion
                // error stops the spinner, and save and load errors change nothing on screen.
                String codeName = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (codeName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(codeName);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Loads the ad into the content slot when the base class signals a delayed load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * An empty override, so leaving the screen through Home does nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Reconciles the screen and the service on each bind. The service gets this playlist when it
	 * has none or an empty one. When the two hold the same playlist, the screen adopts the
	 * service's object so they share one cursor. A pending auto-play runs afterwards.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		// The binder holds the service in serviceRef, and its get() may return null. Calls below
		// check audioService before use.
		public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerState();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}

            // With no playlist yet the reconciling waits, and a PlaylistManagerReceiver broadcast
            // does it once the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The first branch puts the UI playlist in the service. The other branch swaps the
                // UI playlist for the service's object, and the adapter is pointed at it as well.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Put UI playlist in service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Replace UI playlist with service one
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // This auto-play uses the same rule as refreshList: play if the service is
                // stopped, or paused on another list. Either way, the request is cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
		}

		// Only the flag is cleared. audioService keeps its last value until onDestroy sets it to
		// null.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

    /**
     * Connection for the cache service. On connect it points the service at the cache data files,
     * first setting the current file, then loading this screen's file.
     */
    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// The binder's serviceRef is dereferenced here without a null check, unlike the audio
			// service path.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadFile("Radio215560_cache.dat");
		}

		// On disconnect, the cacheBound flag and the progress timer are cleared.
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			progressTimer = null;
		}
	};

    /**
     * Each tick flips the time view's visibility. Example: blinkOn false hides the view and sets
     * blinkOn true, so the next tick shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
    });

    /**
     * Updates the time, and the bar when it is cached, from the service position. It reposts
     * itself every 1000 ms only while the service plays, so a pause ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
                    // A position of -1 shows as "0:00", and the bar still receives -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					// Refresh once per second
					if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
				}
				else {
					int pos = audioService.getPosition();
                    if (pos != -1) setCurrentTimeText(TimeFormatter.format(pos));
					else setCurrentTimeText("0:00");
					// Refresh once per second
					if (audioService.isPlaying()) currentTimeView.postDelayed(this, 1000);
				}
			}
		}
    };

    /**
     * True only when both exist and the service's playlist matches this one by isSameAs. Many
     * updates depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = audioService != null && playlist != null;
        if (playing) playing = playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    /**
     * Reconciles cache records with the files on disk and with the playback state, for each
     * playlist item, off the main thread. It reads state through its activity field, and
     * onPostExecute redraws the list when anything changed.
     */
    @SuppressWarnings("rawtypes") final class CacheUpdateTask extends AsyncTask {
        Radio215560 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Cancellation is checked before each item, so cancel(true) from onStop ends the loop
         * early.
         */
        @Override
        protected Object doInBackground(Object[] arguments) {
            // Set whenever a cache flag or status is rewritten, and returned to onPostExecute.
            boolean itemsChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // canDownload gates checking files on disk, and onWifi gates starting QUEUED
                // downloads.
                boolean canDownload = CacheSettings.isCacheEnabled();
                boolean onWifi = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service is on another list, an empty item is used, so no row
                    // matches as the playing one.
                    AudioItem playingItem = (playing)
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int transCount = activity.playlist.size();

                    // The count is read once, so items added to the playlist during the loop are
                    // not visited.
                    for (int i = 0; i < transCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
				        if (item == null) continue;

					    String guid = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);

					    // Only items the cache service knows as downloaded have their records
					    // checked against the disk.
					    if (activity.audioCacheService.isDownloaded(guid)) {
						    CacheItem cacheItem = activity.audioCacheService.getItem(guid);
						    // A record marked cached whose file is missing, or whose caching is
						    // off, loses its cached flag.
						    if (cacheItem.cached) {
							    boolean foundCached = false;
							    if (canDownload && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								    File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
								    if (f != null && f.exists()) foundCached = true;
							    }

							    if (!foundCached) {
                                    activity.audioCacheService.setItemFlag(guid, false);
                                    itemsChanged = true;
							    }
						    }
						    else if (cacheItem.state == CacheState.DOWNLOADED) {
							    // A DOWNLOADED record whose file exists gets the cached flag.
							    // Without the file it returns to NONE. Both count as a change.
							    boolean foundCached = false;
							    if (canDownload && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								    File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
								    if (f != null && f.exists()) foundCached = true;
							    }

							    if (foundCached) {
                                    activity.audioCacheService.setItemFlag(guid, true);
							    }
							    else {
								    activity.audioCacheService.setItemStatus(guid, CacheState.NONE);
							    }
                                // The status below is read from the record before these updates.
                                itemsChanged = true;
						    }

						    CacheState status = cacheItem.state;

						    // QUEUED items start downloading only when auto-download is on, and
						    // only for remote, non-live items.
						    if (onWifi && status == CacheState.QUEUED) {
							    if (item.isRemote() && !item.mediaUri.isLiveStream()) {
								    activity.audioCacheService.downloadFile(item.uri);
							    }
						    }
                            else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                // A record left as PLAYING or STREAMING that is no longer the
                                // service's item becomes STOPPED.
                                if (!playing || !isPlayingItem) {
									activity.audioCacheService.setItemStatus(guid, CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
					    }

                        // The service's current item is marked STREAMING or PLAYING while it
                        // plays, and PAUSED while it is paused.
                        if (playing && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                CacheState state = activity.audioService.isStreaming()
                                    ? CacheState.STREAMING
                                    : CacheState.PLAYING;
                                activity.audioCacheService.setItemStatus(guid, state);
                                itemsChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(guid, CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run. Playback states are left
                    // untouched.
                    int transCount = activity.playlist.size();

                    for (int i = 0; i < transCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
					    if (item == null) continue;

					    String guid = item.uri;

					    if (activity.audioCacheService.isDownloaded(guid)) {
						    CacheItem cacheItem = activity.audioCacheService.getItem(guid);
						    if (cacheItem.cached) {
							    boolean foundCached = false;
							    if (canDownload && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								    File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
								    if (f != null && f.exists()) foundCached = true;
							    }

							    if (!foundCached) {
                                    activity.audioCacheService.setItemFlag(guid, false);
                                    itemsChanged = true;
							    }
						    }
						    else if (cacheItem.state == CacheState.DOWNLOADED) {
							    boolean foundCached = false;
							    if (canDownload && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								    File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
								    if (f != null && f.exists()) foundCached = true;
							    }

							    if (foundCached) {
                                    activity.audioCacheService.setItemFlag(guid, true);
							    }
							    else {
								    activity.audioCacheService.setItemStatus(guid, CacheState.NONE);
							    }
                                itemsChanged = true;
						    }
					    }
				    }
                }
            }
            else {
                if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            // The boxed result tells onPostExecute whether to redraw.
            return new Boolean(itemsChanged);
        }

        /**
         * The list is redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean success = (Boolean)result;     
            // The cast needs the Boolean from doInBackground, and unboxing it requires a non-null
            // value.
            if (!isCancelled() && success && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Collapses the spinner item and clears the pending flag, so a later onCreateOptionsMenu does
     * not restart it.
     */
    private void stopRefreshAction() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshActive = false;
    }

    /**
     * With the menu item present the spinner starts now. Otherwise refreshActive stays true, and
     * onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAction() {
        boolean waiting = true;
        if (refreshItem != null) {
            waiting = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        refreshActive = waiting;
    }

    /**
     * Returns the lower-cased type followed by "_event", which gives "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }
	
	/**
	 * Makes the service play the newly loaded playlist. When the service holds a different object
	 * that still matches by isSameAs, its current track is carried over by index, item or uri. The
	 * service's player state is copied too, and the loaded playlist is installed. With no service
	 * playlist it is installed directly.
	 */
	private void syncPlaylist(Playlist loadedPlaylist) {
        if (audioService == null || loadedPlaylist == null) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // A service playlist that is not the screen's and does not match the loaded one ends
            // the method, which leaves the service alone.
            if (!servicePlaylist.equals(this.playlist)) {
                if (!servicePlaylist.isSameAs(loadedPlaylist)) return;

                // Sync cursor
                int trackIndex = servicePlaylist.getCurrentIndex();
                // The service cursor is trusted only when it points at the service's current item.
                // Otherwise that item is looked up in the loaded list, by item first and then by
                // uri. Example: index 3 holding another item leads to a search by item.
                if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
				        trackIndex = loadedPlaylist.indexOf(serviceItem);
				        if (trackIndex == -1) trackIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
			        }
			        else {
				        trackIndex = -1;
			        }
                }
                // An index of -1 is invalid, so the loaded playlist keeps its own cursor.
                if (loadedPlaylist.isValidIndex(trackIndex)) loadedPlaylist.setCurrentIndex(trackIndex);
            }

            // Sync state
            loadedPlaylist.playerState = audioService.getState();
        }
        // Also reached when the service had no playlist, so a freshly bound service takes the
        // loaded one.
        audioService.setPlaylist(loadedPlaylist);
        audioService.playerType = 3;
    }
}
