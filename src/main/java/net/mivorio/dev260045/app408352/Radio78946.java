/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, drives playback through a bound
 * AudioService, and offers track info, sharing and ringtone-type actions from each row's context
 * menu. The playlist is either built from four resource arrays in onCreate or, when those arrays
 * mark it expandable, loaded or expanded by the Radio78946_PlaylistManager service, whose local
 * broadcasts return the result through PlaylistManagerReceiver and setPlaylistFromLoad. onStart
 * binds the service and registers three local receivers, and onStop undoes both, so broadcasts are
 * handled only between those calls. Most UI updates are gated on isPlaylistActive, meaning the
 * service holds this same playlist.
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
 * The activity is its own click listener for the play, pause and stop buttons and receives row
 * clicks and context-menu creation from PlaylistAdapter. The position the adapter passes back is
 * used directly as an index into the playlist field, so adapter and playlist must stay in step;
 * setupPlaylistAdapter and the service callbacks keep them in step by calling setPlaylist on the
 * adapter whenever the field is replaced.
 */
public class Radio78946 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Menu group IDs for context item selection
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	/**
	 * Group 6 starts the track-info lookup. Group IDs 11 to 19 have no named constants and are
	 * handled by number in the default branch of onContextItemSelected.
	 */
	private static final int MENU_GROUP_SHOW_INFO = 6;

	// Dialogs
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Package-visible because nested helpers such as NoTrackRunnable call removeDialog with these
	 * IDs. DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts a lookup;
	 * DIALOG_TRACK_INFO then shows the result.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Action request codes
	private static final int WRITE_EXTERNAL_STORAGE_REQUEST = 1;
	private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int SET_ALARM_REQUEST = 3;
	/**
	 * Kept apart from 1 to 3 because it is matched only in onActivityResult, after the system
	 * write-settings screen returns.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and set back to false in every onPause.
	 */
	private boolean retainingInstance;
	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	/**
	 * Records the request code and track in the pending fields first, because the rationale dialog
	 * and the permission callback finish the work later and read them back. When storage access is
	 * already granted it dispatches at once and clears both fields. Example: code 3 with the
	 * permission held calls setAsRingtone(trackIndex, TYPE_ALARM), then both fields return to -1.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		boolean permissionIsGranted = false;
		int checkPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (checkPermission == PackageManager.PERMISSION_GRANTED) {
			permissionIsGranted = true;
		}
		else {
			// The system asks for an explanation, typically after an earlier denial. Only the OK
			// button goes on to request the permission; the negative button, any other button and
			// a cancel all reset the pending fields to -1, so a later result cannot act on a stale
			// track.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the pending field instead of the method parameter
										// because this listener runs after the method has
										// returned.
										ActivityCompat.requestPermissions(Radio78946.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// No explanation needed: the system prompt appears at once, and its answer arrives
				// in onRequestPermissionsResult under this same requestCode, where
				// pendingTrackIndex supplies the track.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		// Reached only when the permission was already held. The asynchronous paths finish in
		// onRequestPermissionsResult instead, which also clears the pending fields.
		if (permissionIsGranted) {
			switch (requestCode) {
				case WRITE_EXTERNAL_STORAGE_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				// Codes other than 1 to 3 set nothing, but the pending fields are still cleared
				// below.
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId. Its value is used
	 * to look up the app name that both share paths fall back on when they have no track text.
	 */
	int appTheme = -1;
	private Playlist playlist;
	/**
	 * Together with pendingTrackIndex this holds a ringtone request while a dialog, the system
	 * permission prompt or the write-settings screen is open. Both are -1 when nothing is pending;
	 * every completion or refusal path resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Captured from the default display at the end of onCreate.
	 */
	private int lastRotation = -1;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Track index taken from the "AutoPlayTrack" intent extra, -1 meaning none. It is consumed at
	 * most once: whichever runs first with both a playlist and a service, onServiceConnected or
	 * setupPlaylistAdapter, either plays it or leaves the player alone, and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	private Toast toast = null;
	private int toolbarColor;
	private int accentColor = 0xDFFFFFFF;
	private int tintedColor = 0xDFFFFFFF;
	/**
	 * Last text given to setTrackTitle, kept even while the title view is absent. It is saved and
	 * restored across recreation and compared with the no_track string to decide whether a stop
	 * should blank the title.
	 */
	private String statusText;

	private AudioService audioService;
	/**
	 * serviceBinding marks a bind in flight so that onStart does not bind again before
	 * onServiceConnected arrives. onStop clears both flags after unbinding, so the next onStart
	 * binds afresh.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * The connection callbacks run on the main thread, so they can touch views and the playlist
	 * field directly.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is taken from the reference inside the ServiceBinder rather
			// than from the binder itself.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			isProgressTimeEnabled();

			// Now that the service can be queried, the controls, title and elapsed time are
			// brought up to date.
			updatePlaybackUi();

			// Make sure blinker status is correct
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Get playlist registered with the service
			if (playlist != null && audioService != null) {
				// Reconciles the two playlists. If the service holds a non-empty list that
				// isSamePlaylist reports as ours, the activity adopts the service's instance so
				// both share one current index and state, and the adapter is pointed at it. If the
				// service list is null or empty, ours is pushed to the service. A different
				// non-empty list in the service is left untouched.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setCachingEnabled(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setCachingEnabled(isCachingEnabled());
				}
				isCachingEnabled();
				// Auto-play only starts when the service is stopped, or paused on another
				// playlist, so it never interrupts playback. Example: AutoPlayTrack 4 while the
				// service plays something: playTrack is skipped, yet the index is still reset to
				// -1.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnHandle = false;
				}
				else if (playFirstOnHandle) {
					playTrack(0);
					playFirstOnHandle = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy, so later
			// null checks on it still pass.
			serviceBound = false;
		}
	};

	private CacheLoader cacheLoader;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * On connect the cache service is given its current file name and then loads this activity's
	 * own cache data file, in that order. Disconnect drops the loader along with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadFile("Radio78946_cache.dat");
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
			isCachingEnabled();
		}
	};

	/**
	 * Cancelled and released in onStop, so no sync outlives the visible period.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is shown as an icon or removed from
	 * the menu.
	 */
	private boolean shareVisible = true;
	private boolean blinkOn = false;
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * everything posted to it, such as the work in showTrackInfo, runs on that thread.
	 */
	private final Handler handler = new Handler();

	// UI playback animation controller
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * These four flags decide which context-menu entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again. As initialised, only the share entry of the four
	 * appears.
	 */
	private boolean shareEnabled = true;
	private boolean ringtoneEnabled = false;
	private boolean alarmEnabled = false;
	private boolean notificationEnabled = false;

	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * decides between loading and building in onCreate, saving in onStop and reloading in
	 * onRestart, and is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * True while DIALOG_TRACK_INFO is up; set by showTrackInfo and cleared by the dialog's OK
	 * button or a cancel.
	 */
	boolean showingTrackInfo;

	/**
	 * The item whose info is being fetched. A non-null value saved across recreation counts as an
	 * unfinished lookup and is restored as a Parcelable in onCreate.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and re-applied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The lookup in flight; cancelled in onDestroy or when the progress dialog is cancelled, and
	 * cleared by showTrackInfo when results arrive.
	 */
	TrackInfoTask infoTask;
	/**
	 * One stream URI that isNewBadHtml treats as having no readable info. volatile makes a write
	 * from one thread visible to reads on another.
	 */
	volatile String lastBadHtml;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the refresh menu item existed;
	 * onCreateOptionsMenu honours it and startRefreshProgress clears it once applied.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	private boolean playFirstOnHandle;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio78946_activity_title);

		// The stub is replaced by the radio controls layout; setInflatedId(NO_ID) lets the
		// inflated root keep the id it has in its own layout. A null result hides the stub.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// On a fresh instance the buttons are still null, so they are looked up here; onClick
		// tells them apart by view id.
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
		// Fixed size lets RecyclerView skip relaying out itself when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTheme == -1) {
			appTheme = AppInfo.getAppNameResId(this);
		}
		// Becomes true if the info dialog was showing or a lookup was still pending when the state
		// was saved; in either case the playlist load below asks for a maximum age of 0 instead of
		// a day.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// Each key read here must match the one written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored status is written to the title view immediately, before the service
			// reconnects and sends fresh text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnHandle = false;

		// If the manager is already loading or expanding, probably for an earlier instance, no
		// second request starts; the result arrives as a broadcast once onStart registers the
		// receiver. On a fresh start only the refresh flag is decided, and progress shows only
		// while expanding.
		if (Radio78946_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio78946_track_types, R.array.Radio78946_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio78946_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio78946_track_types, R.array.Radio78946_track_files);
			// Expandable playlists are fetched by the manager service and arrive by broadcast.
			// Example: nothing pending, so the maximum age is 86400000 ms; if the info dialog was
			// showing, it is 0.
			if (playlistExpandable) {
				// Expandable . . . launch service to load it and wait for broadcast
				needRefreshAction = true;
				// Accept a playlist up to a day old unless track info is being shown or fetched
				loadPlaylist(!showingTrackInfo && !trackInfoPending
						? 86400000L : 0L);
			}
			else {
				// Non-expandable playlists are built synchronously from the four resource arrays.
				// getShuffleMode returns SEQUENTIAL here on a new instance, because the playlist
				// field and audioService are both still null. The name, modes and id match what
				// expandPlaylist gives its template.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio78946/radio_playlist_408352_260045_78946";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Radio78946_track_files,
						R.array.Radio78946_track_titles,
						R.array.Radio78946_track_descriptions,
						R.array.Radio78946_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				setupPlaylistAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// The current rotation is stored in lastRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take its colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		this.applyToolbarTheme(-1);
	}

	// Release resources before being destroyed
	@Override
	protected void onDestroy() {
		// Stops the blinker, cancels any pending info lookup with interruption allowed, and drops
		// references. Unbinding and receiver removal were already done in onStop.
		blinker.stop();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reread on each start so a preference changed elsewhere takes effect when the screen
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service to get playlist and current state
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action and player-type extra go to AudioService; BIND_AUTO_CREATE creates
			// the service if needed, and the result comes back in
			// playerConnection.onServiceConnected.
			Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls all three, so every start/stop pair registers each one exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78946.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio78946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio78946.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio78946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio78946.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// After an earlier stop, audioService is still set, so the controls refresh at once
		// instead of waiting for the new connection.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		// For expandable playlists the manager's persisted status decides what happens on return:
		// EXPANDED runs a fresh expansion, SAVED reloads the file if it is under a day old, and
		// any other status does nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Radio78946_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() { super.onResume(); }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Mirrors the keys that onCreate reads. trackInfoItem is written only when non-null, so
		// its presence alone marks a pending lookup.
		super.onSaveInstanceState(savedInstanceState);  // Always call the superclass first
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so setupPlaylistAdapter can scroll back to it
		// after a reload or recreation.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist if it hasn't been backed up by another process
		if (playlistExpandable && !Radio78946_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while not bound would throw, hence the flag check; clearing serviceBinding too
		// lets the next onStart bind again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cancels the once-a-second progress loop so it does not keep running while the screen is
		// hidden.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Nulling the cached views forces fresh lookups later; a null trackTitleView also makes
		// updatePlaybackUi write the service's title again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present
		MenuInflater inflater = getMenuInflater();
		// Builds the options menu. The share action is shown as an icon when shareVisible and
		// removed otherwise. The refresh item is kept only while needRefreshAction; its reference
		// is stored so the refresh progress can expand it, and a progress request made earlier
		// through startProgressWhenReady starts now.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to MivorioActivity's three-argument overload with the already inflated menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// We need to handle the toolbar separately from status and nav bars
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int contrastColor) {
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(contrastColor);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays true for items fully dealt with here; anything that leaves it false, such
		// as repeat items with no playlist or the shuffle items after applying their mode, is
		// offered to the superclass.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					// Launch service to stop playback and kill notification
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					// The stop action is sent through startService rather than called directly, so
					// the service stops playback and removes its notification by itself.
					startService(stopIntent);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.refresh:
				// Save current position
				savePlaylistPosition();
				// Launch service to expand playlist and call back to reload playlist and adapter
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				// The share text prefers the service's current track: the listening_to string with
				// its title, unless that title is empty or equals the no_track text, plus the
				// item's URI when it is shareable. Without a service track it uses the playlist's
				// current item. Example: title "Song" with no shareable URI gives
				// listening_to("Song"); if nothing is found, listening_to is filled with the app
				// name instead.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, appTheme))
						: text;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, even when the dialog is reused, so both dialogs are refreshed
		// or restarted each time they are shown.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Fills the five sections from the trackInfo fields. Each section's heading, divider
			// and text are shown together only when its value is non-empty and hidden otherwise,
			// and an empty title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null	&& trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the ScrollView has been laid
							// out with the new text; scrolling right away would have no content to
							// move.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The lookup starts each time this dialog is prepared, using the item stored in
			// trackInfoItem. No item at all posts an "unable to get track info" toast instead.
			AudioItem pendingInfoItem = trackInfoItem;
			if (pendingInfoItem != null) {
				// For live streams the lookup runs only when isNewBadHtml reports the URI as
				// unseen. Example: a URI equal to lastBadHtml skips the network and shows the
				// dialog with TrackInfo2.empty().
				if (pendingInfoItem.type.isLiveStream()) {
					// Check to see if item is already in list of bad html
					if (isNewBadHtml(pendingInfoItem.uri)) {
						trackInfoItem = pendingInfoItem;
						Radio78946StreamInfoCallback callback
								= new Radio78946StreamInfoCallback(this, pendingInfoItem);
						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
						infoTask = streamInfoTask;
						streamInfoTask.execute(pendingInfoItem.uri);
					}
					else {
						// Known to be bad
						showTrackInfo(pendingInfoItem, TrackInfo2.empty());
					}
				}
				else {
					trackInfoItem = pendingInfoItem;
					TrackInfoListener callback = new Radio78946TagInfoListener(this, pendingInfoItem);
					// Assets are opened through the AssetManager; when the playlist has a
					// non-empty folder its name is prefixed, so folder "music" and uri "a.mp3"
					// open "music/a.mp3".
					if (pendingInfoItem.isAsset()) {
						// Open the file as an asset
						AssetInfoTask assetStreamInfoTask = new AssetInfoTask(callback);
						infoTask = assetStreamInfoTask;
						try {
							String path = pendingInfoItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								// The asset lives inside the playlist's folder
								path = folder + "/" + path;
							}
							assetStreamInfoTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// On failure the pending state is cleared and a runnable is posted, so
							// the progress dialog is replaced on the next message rather than
							// during its own preparation.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio78946BlankTrackInfoRunnable(this, pendingInfoItem));
							}
						}
					}
					else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						infoTask = streamInfoTask;
						streamInfoTask.execute(pendingInfoItem.uri);
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Radio78946TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								// Clearing the flag on OK and on cancel keeps onSaveInstanceState
								// from reopening a dismissed dialog after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog aborts the lookup and removes the
								// dialog, so the next showDialog builds a fresh one and starts a
								// new lookup. Without a task, nothing is removed.
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									trackInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Forwards a finished stream lookup to showTrackInfo for its item, turning a null result into
	 * TrackInfo2.empty() so showTrackInfo always receives an object.
	 */
	static class StreamInfoCallback {
		private final Radio78946 activity;
		private final AudioItem trackInfoItem;

		StreamInfoCallback(Radio78946 activity, AudioItem item) {
			this.activity = activity;
			this.trackInfoItem = item;
		}

		// Called when the stream metadata has been read
		void onInfoReady(TrackInfo2 info) {
			activity.showTrackInfo(trackInfoItem, info != null ? info : TrackInfo2.empty());
		}
	}

	/**
	 * Same forwarding as StreamInfoCallback, for tag lookups on files.
	 */
	static class TrackInfoCallback {
		private final Radio78946 activity;
		private final AudioItem trackInfoItem;

		TrackInfoCallback(Radio78946 activity, AudioItem item) {
			this.activity = activity;
			this.trackInfoItem = item;
		}

		// Called when the track info has been read
		void onInfoReady(TrackInfo2 info) {
			activity.showTrackInfo(trackInfoItem, info != null ? info : TrackInfo2.empty());
		}
	}

	/**
	 * Shows the info dialog with empty info for its item; intended to be posted after an asset
	 * could not be read.
	 */
	static class AssetFailureRunnable implements Runnable {
		private final Radio78946 activity;
		private final AudioItem trackInfoItem;

		AssetFailureRunnable(Radio78946 activity, AudioItem item) {
			this.activity = activity;
			this.trackInfoItem = item;
		}

		@Override
		public void run() {
			activity.showTrackInfo(trackInfoItem, TrackInfo2.empty());
		}
	}

	/**
	 * Clears the pending task and item at once, so a state save from now on records no unfinished
	 * lookup, then does the UI work through the handler on the main thread. Info counts as present
	 * unless it is null or is the object returned by TrackInfo2.empty(). Example: title "Station
	 * A" with song "Tune" becomes "Station A", two line separators, then "Tune". Artist, album and
	 * year are set to empty strings, which hides their sections.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo;
					if (info != null && info != TrackInfo2.empty()) {
						String ls = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0
								? item.title + ls + ls + info.getSongTitle()
								: item.title;
						// A non-zero status picks the online text; the listener counts and bitrate
						// follow, one line each.
						String statusString = getString(info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo = statusString
								+ ls + getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ ls + getString(R.string.metadata_peak_listeners,
								info.peakListeners)
								+ ls + getString(R.string.metadata_max_listeners,
								info.maxListeners)
								+ ls + getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null,
	 * every non-null URI counts as new.
	 */
	private boolean isNewBadHtml(String fromUri) {
		boolean valid;
		if (fromUri != null) {
			valid = !fromUri.equals(lastBadHtml);
		}
		else {
			valid = false;
		}
		return valid;
	}

	/**
	 * Replaces the progress dialog with a no_track toast, for a lookup that found no track.
	 */
	static class NoTrackRunnable implements Runnable {
		private Radio78946 activity;

		NoTrackRunnable(Radio78946 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.no_track, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	/**
	 * Stores the pending request like setRingtoneWithPermission, then explains the need in a
	 * dialog. OK opens the system write-settings screen for this package under
	 * WRITE_SETTINGS_REQUEST; onActivityResult checks the permission again instead of trusting the
	 * result code.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// From API 23 the write-settings permission is granted by the user at runtime and must be
		// queried; on earlier versions it comes with installation, so true is returned.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen with the permission granted continues into the
		// storage-permission step with the stored request, chaining the two permissions; without
		// it the pending request is dropped.
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhone() {
		boolean phone = false;
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device that
		// cannot take calls, which hides and refuses the ringtone option.
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			phone = true;
		}
		return phone;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_REQUEST: {
				// An empty result array, as for an interrupted request, sets nothing. Example:
				// SET_ALARM_REQUEST with its first result granted sets pendingTrackIndex as the
				// alarm sound.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_SOUND_REQUEST: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_REQUEST: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending fields are cleared after every result, including codes passed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the button ID it receives;
		// back or a touch outside the dialog goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Reuses one Toast, so rapid mode changes replace the text on screen instead of queuing
	 * several toasts; null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void applyToolbarTheme(int colorPrimary) {
		// -1 asks for the toolbar theme's text colour; if that theme attribute is absent,
		// accentColor keeps its previous value. The tinted colour is derived from the accent
		// through the same theme.
		if (colorPrimary == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttributeId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				colorPrimary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				accentColor = colorPrimary;
			}
		}
		else {
			accentColor = colorPrimary;
		}
		tintedColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveAttributeId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			tintedColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN replaces the icon's colour while keeping its shape and transparency.
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)this.findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file, apart from getPreferences, which holds
		// the list position.
		return this.getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even if the view cannot be found, so it is still saved and can be
		// shown later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String millisecsString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(millisecsString);
		}
	}

	/**
	 * Builds the sentence for sharing a track. With a title, any artist, album and year follow in
	 * parentheses separated by commas, and a shareable URI is appended after a space: title
	 * "Song", artist "A", year "1999" and no album give "Song (A, 1999)". With no title the URI
	 * alone is used. The result is always passed through the listening_to format.
	 */
	private String getNowPlayingText(AudioItem item) {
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
				if (hasArtist || hasAlbum || hasYear) {
					// Append the available details in parentheses, separated by commas
					StringBuilder details = new StringBuilder(title).append(" (");
					boolean first = true;
					if (hasArtist) {
						details.append(artist);
						first = false;
					}
					if (hasAlbum) {
						if (!first) {
							details.append(", ");
						}
						details.append(album);
						first = false;
					}
					if (hasYear) {
						if (!first) {
							details.append(", ");
						}
						details.append(year);
					}
					title = details.append(")").toString();
				}
				text = item.hasShareableUri()
						? (title.length() > 0 ? title + " " : title) + item.uri
						: title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// False whenever the cache service is not bound or the name is empty; otherwise it checks
		// that the file exists at the path the service gives.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private void savePlaylist() {
		// The playlist is not put in the intent; it is set on Radio78946_PlaylistManager before
		// the SAVE service starts, and the outcome arrives as PLAYLIST_SAVED or ERROR.
		Intent intent = new Intent(
				"net.mivorio.dev260045.app408352.Radio78946.PlaylistManager.action.SAVE",
				null, this, Radio78946_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
				"Radio78946_playlist.json");
		Radio78946_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long highestMaxAgeMillisecs) {
		// The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver answers the
		// second with expandPlaylist, so an unusable saved file leads to a fresh expansion.
		Intent intent = new Intent(
				"net.mivorio.dev260045.app408352.Radio78946.PlaylistManager.action.LOAD",
				null, this, Radio78946_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
				"Radio78946_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS",
				highestMaxAgeMillisecs);
		startService(intent);
	}

	private void expandPlaylist() {
		// The manager is seeded with a template playlist carrying the same name, modes and id as
		// the one built in onCreate, and receives the four resource array IDs and the file name.
		// SAVE_AFTER_EXPANDING has it write the file, which is why the EXPANDED handler does not
		// save. The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// arrives.
		Intent intent = new Intent(
				"net.mivorio.dev260045.app408352.Radio78946.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio78946_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio78946/radio_playlist_408352_260045_78946";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio78946_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio78946_track_files);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio78946_track_titles);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio78946_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio78946_track_types);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
				"Radio78946_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	private void startRefreshProgress() {
		// Without the menu item the request is deferred through startProgressWhenReady until
		// onCreateOptionsMenu runs.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void setupPlaylistAdapter() {
		// Creates the adapter once and afterwards only hands it the new playlist, then scrolls to
		// the saved listIndex (0 if none). Auto-play follows the same rule as onServiceConnected:
		// play only if the service is stopped, or paused on another playlist.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio78946));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// Restore saved position in playlist
		SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
		if (savedPrefs != null) {
			int lastIndex = savedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}

		// Start the requested track (or the first one) if the player is stopped,
		// or paused on a different playlist
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (playFirstOnHandle) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
			}
			// Cleared whenever a playlist and a service are both present, whether or not anything
			// was played.
			playFirstOnHandle = false;
		}
	}

	private void savePlaylistPosition() {
		if (layoutManager == null) return;
		// Stores the first fully visible row; NO_POSITION, as with an empty list, is saved as 0.
		// The playlist's player state and current index are stored alongside, and commit writes
		// synchronously.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
		if (savedPrefs != null) {
			SharedPreferences.Editor prefsEditor = savedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", index);
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.playerState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	// Hand a newly loaded playlist to the audio service, keeping the service's current track where possible
	private void setPlaylistFromLoad(Playlist newPlaylist) {
		// If the service holds a different playlist that isSamePlaylist does not match to the new
		// one, the method returns without touching the service. Otherwise, when the service list
		// is not equal to the playlist field, the service's current index is kept only if it still
		// points at the service's current item; if not, the item is looked up in the new list,
		// first as an item and then by URI. Example: current item moved from index 2 to 5 in the
		// new list, so index 5 is set.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				if (!serviceList.equals(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(serviceList.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem playingAudioItem = audioService.getCurrentItem();
						if (playingAudioItem != null) {
							// First try to match by item, then by URI
							index = newPlaylist.indexOf(playingAudioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(playingAudioItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so the UI reflects what the
				// player is doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Fixed feature switches: seeking off, progress time and now-playing text on, caching off. The
	 * false from isCachingEnabled is what onServiceConnected passes to
	 * audioService.setCachingEnabled.
	 */
	private static boolean isSeekingEnabled() {
		return false;
	}

	private static boolean isProgressTimeEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * Used when the old playlist, or its repeat mode, is missing.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Receives the manager's broadcasts. LOADED and EXPANDED install the manager's current
	 * playlist; NOT_LOADED starts an expansion; SAVED is ignored; ERROR reads a status whose
	 * string must name a PlaylistStatus constant, since valueOf rejects any other value.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app408352.Radio78946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Get the new playlist and use it
				boolean autoPlayFirstItem = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Here, make sure new playlist has the current repeat mode and the current shuffle mode
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
				// Repeat and shuffle modes are read from the old playlist before replacement and
				// copied onto the new one, so a reload keeps the user's choices.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist southpaw = Radio78946_PlaylistManager.getCurrentPlaylist();
				if (southpaw != null) {
					playlist = southpaw;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromLoad(playlist);
					setupPlaylistAdapter();
					// The loaded list is written back so the saved file matches the playlist with
					// its current modes.
					savePlaylist();
					if (autoPlayFirstItem) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekingEnabled();
					isProgressTimeEnabled();
					updatePlaybackUi();

					// Make sure blinker status is correct
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
					isCachingEnabled();
				}
			}
			else if ("net.mivorio.dev260045.app408352.Radio78946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app408352.Radio78946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Get the new playlist and use it
				boolean autoPlayFirstItem = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Here, make sure new playlist has the current repeat mode and the current shuffle mode
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist southpaw = Radio78946_PlaylistManager.getCurrentPlaylist();
				if (southpaw != null) {
					playlist = southpaw;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromLoad(playlist);
					setupPlaylistAdapter();
					if (autoPlayFirstItem) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				// Progress stops after an expansion even when no playlist came back.
				stopRefreshProgress();
			}
			else if (!"net.mivorio.dev260045.app408352.Radio78946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app408352.Radio78946.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only ERROR_EXPANDING ends the refresh progress; saving and loading errors
					// change nothing on screen.
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this same playlist, so another screen's
	 * playback never changes these controls. After any state change the rows are redrawn so the
	 * adapter can mark the current track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean isCurrentPlaylist = isPlaylistActive();
			if (!isCurrentPlaylist) {
				return;
			}

			if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of a PlaybackState constant, since valueOf is
				// applied to it.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// A new track is loading: the title comes from the service, the pause button
					// shows, and the position resets to 0:00 with the blinker stopped.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						// Reset blinking control, if defined
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						// Reset blinking control, if defined
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isSeekingEnabled();
						isProgressTimeEnabled();
						// updatePlaybackUi also restarts the once-a-second progress loop while
						// playing.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						// Reset blinking control, if defined
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Pausing starts the elapsed time blinking; it keeps blinking until
						// Preparing, Stopped or Playing stops it.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
				// The position goes to both the seek bar and the time text when the bar exists,
				// and only to the text otherwise.
				if (seekBar != null) {
					int pos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					isProgressTimeEnabled();
					int pos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String currentTextStatus = intent.getStringExtra(
						"net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text while stopped becomes an empty
				// title, unless the title already shows the no_track text.
				if (currentTextStatus == null || currentTextStatus.length() == 0) {
					currentTextStatus = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Clear the title while stopped, unless it already shows "no track"
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						currentTextStatus = "";
					}
				}
				setTrackTitle(currentTextStatus);
			}
			else if (!"net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
				// An error message replaces the title; a broadcast without a message leaves it as
				// it is.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	private void setAsRingtone(int position, int ringtoneType) {
		// Checks run in this order: external storage mounted, playlist present, index valid, item
		// not a live stream, and, for a ringtone, a phone-capable device; only then does
		// SetRingtoneService get the item, its folder and the type. Example: position 7 in a
		// five-item list is invalid, so the could-not-get-item toast appears.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					}
					else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		int typeId;
		// Only the three RingtoneManager types are named; any other value throws
		// IllegalArgumentException. The callers here pass only those three constants.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeId);
	}

	/**
	 * Update the playback controls, title and elapsed time
	 */
	private void updatePlaybackUi() {
		// Does nothing unless the service is known and holds this playlist. The title is written
		// only when the view has not been cached, leaving it to broadcasts otherwise. A position
		// of -1 shows 0:00. While playing, the updater is removed before being reposted so this
		// path keeps a single pending update a second away.
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing this playlist; exactly one of play and pause is
		// visible at a time.
		boolean showPause = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(
					showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(
					showPause ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		// Play first pushes this playlist to the service, then sends the play action with the
		// playlist's current index, or 0 without a playlist.
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Launch service to start playback, e.g., after pausing
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra(
							"net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					// Launch service to pause playback
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					// Launch service to stop playback and kill notification
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev) {
				// When the service holds this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the rows are redrawn, without
				// starting playback.
				if (isPlaylistActive()) {
					// Launch service to seek to previous track
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					// Launch service to seek to next track
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Each click advances the repeat mode through OFF, ONE_TRACK, ALL_TRACKS and back
				// to OFF, with a toast naming the new mode.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : getDefaultRepeatMode();
				switch (mode) {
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
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the track position as its item ID and its group as the action, so
		// onContextItemSelected recovers both from the MenuItem. Track info is offered only for a
		// non-null item, and the ringtone entry only on phone-capable devices.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_SHOW_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhone()) {
				menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND,
						position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();
		// An item ID of -1 means the item did not come from this activity's track menu, so the
		// superclass handles it.
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			// For the three sound types, write-settings access is checked first; the storage
			// permission follows in setRingtoneWithPermission, either directly or after returning
			// from the settings screen.
			case MENU_GROUP_SET_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_GROUP_SET_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, trackIndex);
					}
				}
				break;
			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
			case MENU_GROUP_SET_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_GROUP_SET_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_SET_ALARM_SOUND, trackIndex);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String text = getNowPlayingText(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appTheme));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case MENU_GROUP_SHOW_INFO:
				if (playlist != null) {
					// Show information about the track, e.g., metadata
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						item.type.isLiveStream();
						// Storing the item before showDialog matters, because onPrepareDialog
						// reads trackInfoItem to start the lookup.
						trackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			default:
				// Cache-related groups
				switch (groupId) {
					case 11:
						// Download the track and play it when done
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && !item.type.isLiveStream()) {
								// Fresh request codes from IdGenerator keep these PendingIntents
								// distinct, since PendingIntents whose intents differ only in
								// extras would otherwise be treated as one. The play intent
								// carries the track index, player type, playlist id, manager
								// prefix, title and a PendingIntent that reloads the playlist
								// file, and is fired by the cache service after the download.
								int requestCode = IdGenerator.next();
								Playlist p = playlist;
								String title = item.title;
								Intent audioIntent =
										new Intent(
												"net.mivorio.dev260045.app408352.audio.action.PLAY",
												null, this, AudioService.class);
								audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
								audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
								if (p != null) {
									audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", p.id);
								}
								audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio78946_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
								}
								Intent plIntent = Radio78946_PlaylistManager.buildLoadIntent(this, "Radio78946_playlist.json");
								audioIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), plIntent, 0));
								PendingIntent audioServicePendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
								if (audioServicePendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(item.uri, false, true, audioServicePendingIntent);
									}
									else {
										// If the audio cache service is unavailable, fall back on this
										Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
										intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
										intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", audioServicePendingIntent);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case 12:
						// Download the track without playing it
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && !item.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(item.uri);
								}
								else {
									Intent downloadIntent = new Intent(
											"net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra(
											"net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
									downloadIntent.putExtra(
											"net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
						break;
					case 13:
						// Stopping a download needs the bound cache service; there is no intent
						// fallback as for the other cache actions.
						if (playlist != null && audioCacheService != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								audioCacheService.stopDownload(item.uri);
							}
						}
						break;
					case 14:
					case 15:
						playTrack(trackIndex);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					case 16:
						// Pause and stop act only when the chosen row is the service's current
						// track in this same playlist.
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
						break;
					case 17:
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
						break;
					case 18:
						if (audioService != null && playlist != null) {
							boolean updated = false;
							// The current track has its player position reset as well as its
							// cached progress; any other track only has its cached progress reset,
							// which needs the cache service. Rows are redrawn only if something
							// changed.
							if (playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(trackIndex)) {
								audioService.playerType = 3;
								audioService.setCachingEnabled(false);
								audioService.resetPosition();
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
								}
								updated = true;
							}
							else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
								updated = true;
							}
							if (updated) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						// Delete the cached file
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteDownload(item.uri);
								}
								else {
									Intent deleteIntent = new Intent(
											"net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra(
											"net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
									startService(deleteIntent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(menuItem);
				}
				break;
		}
		// True for every group handled here, including those whose enabling flag was off.
		return true;
	}

	private void playTrack(int position) {
		// The index is set on the activity's playlist before the service is given the list, so
		// playback starts from the chosen track. Nothing is sent unless the adapter yields an item
		// and the service is known. Nulling trackTitleView makes updatePlaybackUi write the new
		// title; when unbound, binding with the play intent defers the UI update to
		// onServiceConnected.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCachingEnabled(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
			startService(startIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself only while the service reports playing, so a pause or stop ends
			// the loop until updatePlaybackUi starts it again. A position of -1 shows 0:00. It
			// posts through the seek bar when one exists and through the time view otherwise.
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(current);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					isProgressTimeEnabled();
					int current = audioService.getPosition();
					if (current != -1) {
						setCurrentTimeText(TimeFormatter.format(current));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		// The mode goes to both the activity's and the service's playlists, which may be the same
		// object, and is stored by name under PLAYLIST_MODE. A toast appears only with a message;
		// menu items pass null.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// The service gets the mode through its setter, the local playlist by its field, and the
		// name is stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		// Priority: the activity's playlist, then the service, then SEQUENTIAL when neither
		// exists.
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio78946_activity_title);
	}

	private boolean isPlaylistActive() {
		// True only when the service's playlist isSamePlaylist this one; it gates the broadcast
		// receiver, the blinker and the previous/next buttons.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private static String getEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration-change instance is being retained; onPause sets the flag back
		// to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Passes "material" along with this activity to the shared checker.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Brings the cache state of each playlist item in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		Radio78946 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the comparison is against
					// AudioItem.empty(), and isCurrentItem only counts together with
					// isCurrentPlaylist.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// An item flagged as cached whose file is gone, or whose storage
								// is off, is marked not downloaded. A DOWNLOADED state without the
								// cached flag is confirmed if the file exists or reset to NONE
								// otherwise; both count as a change.
								if (cacheItem.cached) {
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download allowed, queued remote items that are not
								// live streams start downloading. A PLAYING or STREAMING state
								// left on a track that is not the current one becomes STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves the
							// state unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setState(uri, activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only file presence is reconciled; continue skips
					// the items whose state already matches their files.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The boolean is boxed because the raw AsyncTask passes results as Object;
			// onPostExecute casts it back.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The rows are redrawn only after a completed, uncancelled run that changed some
			// state.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
