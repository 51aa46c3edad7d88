/*
 * Runs a radio playlist screen: it shows tracks in a RecyclerView, drives playback by sending
 * action intents to a bound AudioService, and gets its playlist from Radio78982_PlaylistManager,
 * either loaded from a file or expanded from resource arrays. Requests go out as service intents,
 * with the playlist object handed over through the manager's static current-playlist slot, and
 * answers come back as local broadcasts picked up by the inner receivers. onStart binds the
 * service and registers the receivers, and onStop undoes both and saves state, so
 * service-dependent paths check audioService and isPlayingThisPlaylist first. Track details use
 * two managed dialogs: dialog 3 starts a background info task, whose result reaches
 * fetchTrackInfo, which fills the trackInfo fields and shows dialog 2. Ringtone actions park their
 * type and row in pendingPermissionRequest and pendingItemIndex while permission dialogs and
 * system screens are open.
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
 * Acts as its own button click listener and as both the item-click and context-menu listener for
 * PlaylistAdapter; refreshTrackList passes this instance for all three roles.
 */
public class Radio78982 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled = true;

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	private SeekBar seekBar;
	/**
	 * Saved and restored under the key "LastBad7Html". When a live item's URL equals it, dialog 3
	 * skips the stream query and shows empty info instead.
	 */
	volatile String lastBadUrl;
	private TextView timeCurrentView;

	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
	 * "StatusText", and the audio receiver compares it with the no_track string to decide whether
	 * to blank the title.
	 */
	private String statusText;

	private Playlist playlist;
	/**
	 * Item whose details dialog 3 is fetching. It is saved as "GettingTrackInfo", and a non-null
	 * value after restore makes onCreate load the playlist with a max age of 0; fetchTrackInfo and
	 * the cancel paths set it back to null.
	 */
	AudioItem pendingItem;
	/**
	 * Contents of the track details dialog (id 2), filled by fetchTrackInfo and saved and restored
	 * with the instance; onPrepareDialog hides any section whose field is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private Radio78982.CacheSyncTask cacheTask;
	/**
	 * Ringtone type (1, 2 or 3) and playlist row waiting on a permission answer; -1 in both means
	 * nothing is pending. They are set before any dialog or system screen opens and reset on every
	 * outcome, so a stale value never applies to a later request.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;
	/**
	 * Decides whether the options menu keeps the refresh item; it is saved as "NeedRefreshAction"
	 * and set only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True when the resource arrays say the playlist must be expanded by the manager; it gates
	 * loading in onCreate, saving in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers a refresh-progress request made before the options menu existed, so
	 * onCreateOptionsMenu can apply it.
	 */
	private boolean progressWhenReady;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours start at this value and are replaced by applyThemeColors; only iconColor is
	 * applied to the control views.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int activeIconColor = 0xDFFFFFFF;
	private int toolbarColor;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;
	private boolean autoPlayFirst;
	/**
	 * Comes from the "AutoPlayTrack" extra, -1 meaning none; whichever of onServiceConnected and
	 * refreshTrackList first sees both a playlist and a service consumes it and resets it, so it
	 * takes effect at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created on the thread that builds the activity, so runnables posted by fetchTrackInfo and
	 * dialog 3 run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 unless onCreate can read the default display's rotation.
	 */
	private int initialRotation = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private AudioService audioService;
	/**
	 * serviceStarting is set when a bind is requested and stops onStart from binding twice before
	 * onServiceConnected sets serviceBound; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	int accentColor = -1;
	int trackInfoScrollY;
	View trackInfoView;
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;

	/**
	 * Adopts the bound AudioService and reconciles its playlist with this screen's.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through a reference whose get() can return null, which
			// the null checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();

			// Paused on this playlist at bind time: start the blinker so the idle clock flashes.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// A service with no or an empty playlist receives ours; one holding the same playlist
			// gives us its instance so both sides share one current index and state; a different
			// playlist in the service is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(newPlaylist)) {
						playlist = newPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				}

				// A requested track plays only if the service is stopped, or paused on another
				// playlist, so an ongoing session on this playlist is not interrupted; the request
				// is cleared either way. A bare autoPlayFirst request plays track 0 without that
				// check.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() &&
							!playlist.isSameAs(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheLoader loader;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			// Names the current cache file before loading the saved cache data, in that order.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadFile("Radio78982_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The loader is dropped together with the connection.
			loader = null;
		}
	};

	// Toggles the elapsed time text on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// Each tick shows the view when blinkVisible is true and hides it otherwise, then
				// flips the flag, so the text alternates on every tick.
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so the loop ends on its own at pause or stop; it posts through the seek bar when
	 * there is one, otherwise through the time view, and onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 shows "0:00"; the seek bar is still given -1.
					if (pos != -1) {
						seekBar.setProgress(pos);
						String text = TimeFormatter.format(pos);
						setTimeText(text);
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						String text = TimeFormatter.format(pos);
						setTimeText(text);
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

	public Radio78982() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio78982_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// -1 means no toolbar colour was found, so the control strip keeps its background; the
		// text colour is still applied, with -1 again falling back to the toolbar theme in
		// applyThemeColors.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private static String getAnalyticsEventName() {
		// Concatenates "radio", "" and "_event", giving "radio_event".
		return "Radio".toLowerCase() + "" + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio78982_activity_title);

		// The music_controls stub is filled with radio_controls; with NO_ID the inflated root
		// keeps the id from its own layout. If inflation yields nothing the stub is hidden.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Each button is found once and wired only when present, since the controls layout may
		// lack it.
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

		// Requires R.id.recycler in the content layout; the calls below dereference it directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent colour as not yet read.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean hasInitialPlaylist = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem means a details fetch was interrupted; it forces the playlist
			// load below to use max age 0 instead of MAX_INITIAL_PLAYLIST_AGE.
			hasInitialPlaylist = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before any service state arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// When the manager is idle, an expandable playlist is requested asynchronously and arrives
		// through PlaylistManagerReceiver, while a plain one is built here from the resource
		// arrays and shown immediately. Max age is 0 when the details dialog was showing or a
		// fetch was pending, otherwise one day.
		if (!Radio78982_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio78982_track_types,
					R.array.Radio78982_track_files);
			if (this.playlistExpandable) {
				needRefresh = true;
				loadPlaylist(showingTrackInfo || hasInitialPlaylist ? 0L : MAX_INITIAL_PLAYLIST_AGE);
			}
			else {
				// Built with AUTOMATIC expansion, repeat off and the shuffle mode from
				// getPlaylistMode; the activity's class name is used as the playlist id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = DEFAULT_STORAGE_KEY;
				Playlist.PlaylistExpander tracks = expander.setTracks(this, R.array.Radio78982_track_files,
						R.array.Radio78982_track_titles, R.array.Radio78982_track_descriptions,
						R.array.Radio78982_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = this.getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.playlistId = this.getClass().getName();
				playlist = tracks.build();
				refreshTrackList();
			}
		}
		else {
			// The manager is already busy, so nothing new is requested; flags are recomputed only
			// on a fresh start because a restore already brought them back, and the result will
			// arrive through PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio78982_track_types,
						R.array.Radio78982_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			// Sync initial progress bar state
			if (Radio78982_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// The volume keys adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// "window" is the Context.WINDOW_SERVICE name.
		WindowManager wm = (WindowManager) this.getSystemService("window");
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			initialRotation = disp.getRotation();
		}

		// -1 makes applyThemeColors take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds share text as the title followed by artist, album and year in parentheses,
	 * comma-separated, with empty parts left out, then a space and the URL when the item has one.
	 * Example: title "Song", artist "A", no album, year "1999", URL u gives "Song (A, 1999) u". An
	 * empty title falls back to the URL alone and a null item gives empty text; the result is
	 * wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		boolean hasArtist = false;
		boolean hasAlbum = false;
		boolean hasYear = false;
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}

				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}

				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}

						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}

					text = text + ")";
				} else {
					text = title;
				}

				if (item.hasUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + item.url;
				}
			} else {
				title = item.url;
				if (title != null && title.length() > 0) {
					text = item.url;
				}
			}
		}

		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Records the request, then acts at once if storage write permission is granted, otherwise
	 * asks for it. Types 1, 2 and 3 become setRingtone types 1, 2 and 4, since
	 * getRingtoneTypeLabel rejects 3 and treats 4 as the alarm sound. The type doubles as the
	 * permission request code so onRequestPermissionsResult can apply the same mapping.
	 */
	private void applyRingtoneWithPermission(final int type, final int pos) {
		this.pendingPermissionRequest = type;
		this.pendingItemIndex = pos;
		int permState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (permState != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due the custom dialog comes first; negative, other buttons and
			// cancel drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = this.getString(R.string.file_save_permission_request);
				this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button goes on to the system permission request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio78982.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			switch (type) {
				case 1:
					setRingtone(pos, 1);
					break;
				case 2:
					setRingtone(pos, 2);
					break;
				case 3:
					setRingtone(pos, 4);
			}

			// Cleared after acting so no later callback reuses this request.
			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}

	}

	/**
	 * Asks the manager service to load DEFAULT_FILENAME if it is no older than maxAgeMillis; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
	 * expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.action.LOAD",
				null, this, Radio78982_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument; back or
	 * outside taps go to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 are the ringtone types from applyRingtoneWithPermission and map to
	 * setRingtone types 1, 2 and 4 when granted; the pending pair is cleared for every code,
	 * including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingPermissionRequest = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	public void onItemClick(int trackIndex) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrackAt(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Receives a finished details lookup and shows it. The task and pending item are cleared at
	 * once, so a later save no longer records a fetch in progress; all view and field work is
	 * posted to handler, which runs on the activity's thread whichever thread calls this.
	 */
	void fetchTrackInfo(AudioItem item, TrackInfo2 info) {
		this.trackInfoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			final AudioItem item2 = item;
			final TrackInfo2 info2 = info;
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio78982.this.removeDialog(3);
					String shoutcast = "";
					// A non-empty result adds the stream name under the title, separated by two
					// line breaks, and a block of lines for online status, current and unique
					// listeners, peak, maximum and bitrate. Artist, album and year are blanked,
					// which hides those sections in onPrepareDialog.
					if (info2 != null && info2 != TrackInfo2.empty()) {
						String lf = System.getProperty("line.separator");
						String title = info2.getStreamName();
						if (title.length() > 0) {
							trackInfoTitle = item2.title + lf + lf + title;
						} else {
							trackInfoTitle = item2.title;
						}

						shoutcast = shoutcast + Radio78982.this.getString(
								info2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = shoutcast + lf
								+ Radio78982.this.getString(R.string.metadata_current_listeners,
								info2.currentListeners, info2.uniqueListeners);
						shoutcast = shoutcast + lf
								+ Radio78982.this.getString(R.string.metadata_peak_listeners, info2.peakListeners);
						shoutcast = shoutcast + lf
								+ Radio78982.this.getString(R.string.metadata_max_listeners, info2.maxListeners);
						shoutcast = shoutcast + lf
								+ Radio78982.this.getString(R.string.metadata_bitrate, info2.bitrate);
					} else {
						trackInfoTitle = item2.title;
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item2.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The progress dialog (3) is removed first, and showingTrackInfo is set before
					// dialog 2 opens so onPrepareDialog fills it.
					Radio78982.this.showDialog(2);
					Radio78982.this.isNewBadUrl(item2.url);
				}
			});
		}
	}

	/**
	 * Counts as playing only when the service is on this playlist; play and pause then swap
	 * visibility, so one of them shows when both exist.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlaying = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = ((ImageButton) this.findViewById(R.id.play));
		}

		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
		}

		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True for a non-null URL that differs from lastBadUrl; a null URL gives false, which sends a
	 * live item straight to empty info in dialog 3.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(this.lastBadUrl);
	}

	/**
	 * A single Toast is reused, so a new announcement replaces the text of one still showing
	 * rather than queueing behind it; empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}

	}

	/**
	 * Explains, then on OK opens the system write-settings screen for this package with request
	 * code 50; onActivityResult resumes the pending request from there.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int pos) {
		this.pendingPermissionRequest = ringtoneType;
		this.pendingItemIndex = pos;
		String message = this.getString(R.string.write_settings_permission_request);
		this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:"
								+ "net.mivorio.dev260045.app408352"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from that screen, granted access re-enters applyRingtoneWithPermission, which
		// still checks storage permission; refusal drops the pending pair.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingItemIndex != -1) {
					this.applyRingtoneWithPermission(this.pendingPermissionRequest, this.pendingItemIndex);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}

	}

	/**
	 * -1 takes the primary text colour of the toolbar theme; if that theme attribute resolves to
	 * 0, iconColor keeps its old value. activeIconColor is derived as the theme's tint of
	 * iconColor, and the play, pause and stop icons and both text views are given iconColor.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
				iconColor = primaryColor;
			}
		} else {
			iconColor = primaryColor;
		}

		activeIconColor = iconColor;
		int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			activeIconColor = ThemeUtils
					.getTintColor(ThemeUtils.getThemedContext(this, theme), iconColor);
		}

		ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(iconColor);
		}

		TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(iconColor);
		}

		ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Starts an EXPAND request. The playlist settings go through the manager's static
	 * current-playlist slot, while the track arrays go as resource ids in the intent with
	 * SAVE_AFTER_EXPANDING set. Refresh progress shows until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Radio78982_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = DEFAULT_STORAGE_KEY;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = this.getClass().getName();
		Radio78982_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78982_track_files);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78982_track_titles);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78982_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78982_track_types);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}

	/**
	 * Needs both the adapter's item at the index and a service instance, otherwise only the
	 * playlist index moves. The service gets this playlist and a play intent carrying the index;
	 * trackTitleView is dropped so the next syncPlaybackUi rereads the title from the service.
	 * serviceBound can be false while audioService still holds an instance, as after onStop, so it
	 * then binds again.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), (Uri) null
					, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * for type 1 a phone radio; each failure shows a toast. Passing all, SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int pos, int type) {
		String state = Environment.getExternalStorageState();
		if ("mounted".equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}

				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, this.getString(
								R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneService() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage
					, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Valid types are 1 (ringtone), 2 (notification) and 4 (alarm); 3 and anything else throw
	 * IllegalArgumentException, which is why callers turn menu type 3 into 4.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case 1:
				return this.getString(R.string.ringtone);
			case 2:
				return this.getString(R.string.notification_sound);
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case 4:
				return this.getString(R.string.alarm_sound);
		}
	}

	/**
	 * Creates the adapter once, with this activity as all three listeners, and afterwards only
	 * swaps its playlist. The scroll position saved as "listIndex" by savePlaybackState is
	 * restored, defaulting to the top.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio78982);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}

		// Auto-play here runs only when the service is stopped, or is paused on a different
		// playlist. Both auto-play requests are cleared afterwards.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist newPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(newPlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// With no request pending it returns before autoPlayFirst is touched.
				if (!autoPlayFirst) {
					return;
				}

				Playlist newPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(newPlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * DEFAULT_STORAGE_KEY below concatenates to "Radio78982/radio_playlist_408352_260045_78982".
	 */
	private static final String DEFAULT_FILENAME = "Radio78982_playlist.json";
	private static final String DEFAULT_STORAGE_KEY = "Radio78982"
			+ "/" + "radio_playlist_408352_260045" + "_"
			+ 78982;
	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
	 * getPreferences, which holds listIndex, playerState and currentTrack.
	 */
	private static final String PLAYLIST_PREFERENCES = "net.mivorio.dev260045.app408352.AudioActivity";

	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
	}

	/**
	 * Takes the shuffle mode from the screen's playlist first, then the service, then SEQUENTIAL;
	 * since mode starts null the lookup branch always runs.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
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

	/**
	 * Stores the first fully visible row (0 when none is), and with a playlist its player state
	 * name and current index; commit writes synchronously, so the values are stored before onPause
	 * returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstListItem == RecyclerView.NO_POSITION) {
				firstListItem = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				android.content.SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstListItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only with both sides present and isSameAs holding; most service-driven UI and
		// transport paths check this.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings grant, so access counts as given.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telMan = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
		// none.
		return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before the menu exists there is no refresh item, so the request is parked in
	 * progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}

	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Acts only when the service is on this playlist. The title is reread only after
	 * trackTitleView was dropped, the clock is set from the service position, and while playing
	 * the progress loop is removed and reposted so repeated calls never run two loops.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTitle());
				}

				int pos = audioService.getPosition();
				String text = pos != -1 ? TimeFormatter.format(pos) : "0:00";
				setTimeText(text);
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			this.updatePlayButtons(audioService.isPlaying());
		}

	}

	// Hands the reloaded playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service's list equals our current one, its index stands. If it is another
				// list not isSameAs the new one, nothing changes. Otherwise the service's current
				// item is located in the new list, by item and then by URL; for example index 3
				// whose item no longer matches the current item, found at 5 in the new list, sets
				// 5. An invalid result leaves the new list's index alone.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameItems(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied onto the new list.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// The new list replaces the service's, also when the service had none.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-URL records with files on disk and
	 * with what is playing, then redraws the list if anything changed. activity must be assigned
	 * before execute, since doInBackground reads everything through it; onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio78982 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			Playlist currentPlaylist = this.activity.playlist;
			if (currentPlaylist != null && this.activity.cacheService != null) {
				// Both settings are read once per run.
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioItem track;
				String url;
				if (this.activity.audioService != null) {
					boolean samePlaylist = currentPlaylist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem playingItem;
					// When the service plays another playlist, AudioItem.empty() is compared
					// against, so no row matches the service's current track.
					if (samePlaylist) {
						playingItem = this.activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}

					int count = currentPlaylist.size();

					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						track = currentPlaylist.getItem(i);
						if (track != null) {
							url = track.url;
							boolean currentTrack = track.isSameItem(playingItem);
							if (this.activity.cacheService.isDownloaded(url)) {
								boolean keep = false;
								CacheItem item = this.activity.cacheService.getItem(url);
								// A cached record stays flagged only if caching is enabled and its
								// file exists; otherwise the flag is cleared. A downloaded but
								// unflagged record is flagged when its file exists and reset to
								// NONE when not.
								if (item.cached) {
									if (keepCached && this.activity.cacheService != null
											&& item.fileName != null && item.fileName.length() > 0
											&& (new File(this.activity.cacheService.getCachePath(item.fileName))).exists()) {
										keep = true;
									}

									if (!keep) {
										this.activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && this.activity.cacheService != null
											&& item.fileName != null && item.fileName.length() > 0
											&& (new File(this.activity.cacheService.getCachePath(item.fileName))).exists()) {
										this.activity.cacheService.setItemFlag(url, true);
									} else {
										this.activity.cacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// Queued records download when auto-download is on and the track
								// is downloadable and not live; a PLAYING or STREAMING record that
								// is not the service's current track is reset to STOPPED.
								CacheItem.CacheState state = item.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.source.isLive()) {
										this.activity.cacheService.downloadFile(track.url);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !currentTrack) {
										this.activity.cacheService.setItemStatus(url,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; any other state leaves it as is.
							if (samePlaylist && currentTrack) {
								CacheItem.CacheState state;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (this.activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								this.activity.cacheService.setItemStatus(url, state);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the cache flags are reconciled, using the same rules.
					int count = currentPlaylist.size();

					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						track = currentPlaylist.getItem(i);
						if (track != null) {
							url = track.url;
							if (this.activity.cacheService.isDownloaded(url)) {
								CacheItem item = this.activity.cacheService.getItem(url);
								if (item.cached) {
									if (keepCached && this.activity.cacheService != null
											&& item.fileName != null && item.fileName.length() > 0
											&& (new File(this.activity.cacheService.getCachePath(item.fileName))).exists()) {
										continue;
									}

									this.activity.cacheService.setItemFlag(url, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (keepCached && this.activity.cacheService != null
											&& item.fileName != null && item.fileName.length() > 0
											&& (new File(this.activity.cacheService.getCachePath(item.fileName))).exists()) {
										this.activity.cacheService.setItemFlag(url, true);
									} else {
										this.activity.cacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (currentPlaylist != null) {
				AudioCacheService service = this.activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or no change leaves the list alone.
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	private static final long MAX_INITIAL_PLAYLIST_AGE = 24L * 60L * 60L * 1000L;

	/**
	 * The menu item id carries the row position and the group id the action: 6 details, 1
	 * ringtone, 2 notification sound, 3 alarm sound, 4 share. Ringtone also needs phone service;
	 * the three sound flags start false and sharing starts allowed.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasPhoneService()) {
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
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// The item id is the row position, so -1 means the item was not built by
		// onCreateItemContextMenu.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		// Details: the row becomes pendingItem and dialog 3 opens, whose onPrepareDialog starts
		// the fetch.
		if (group == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.source.isLive();
					pendingItem = audioItem;
					showDialog(3);
				}
			}

			return true;
		}

		Intent intent;
		switch (group) {
			// Sound groups first need write-settings access, then applyRingtoneWithPermission
			// handles storage permission; a disabled group breaks out and still returns true.
			case 1:
				if (ringtoneAllowed) {
					if (this.canWriteSettings()) {
						this.applyRingtoneWithPermission(1, position);
					} else {
						this.requestWriteSettingsPermission(1, position);
					}

					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (this.canWriteSettings()) {
						this.applyRingtoneWithPermission(2, position);
					} else {
						this.requestWriteSettingsPermission(2, position);
					}

					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (this.canWriteSettings()) {
						this.applyRingtoneWithPermission(3, position);
					} else {
						this.requestWriteSettingsPermission(3, position);
					}

					return true;
				}
				break;
			// Sends the row's share text through ACTION_SEND; a missing item or playlist gives a
			// toast instead.
			case 4:
				if (shareAllowed) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = this.buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = this.getString(R.string.listening_to,
										AppInfo.getShareName(this, accentColor));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
						return true;
					}
				}
				break;
			default:
				switch (group) {
					// Groups 11 to 19 are row actions: 11 download then play, 12 download, 13
					// cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset position, 19
					// delete download.
					case 11:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
								// The play intent is wrapped in a PendingIntent handed to the
								// cache service as the autoplay intent, together with another
								// PendingIntent that reloads the playlist; each gets its own
								// IdGenerator request code so they do not replace each other. A
								// bound cache service is called directly, otherwise the DOWNLOAD
								// action is sent.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY",
										(Uri) null, this, AudioService.class);
								playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
								playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID",
											currentPlaylist.playlistId);
								}

								playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
										Radio78982_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
								}

								Intent loadIntent = Radio78982_PlaylistManager.createLoadIntent(this, DEFAULT_FILENAME);
								playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (autoplayIntent != null) {
									if (cacheService != null) {
										cacheService.download(audioItem.url, false, true, autoplayIntent);
										// break leaves the inner switch for the shared return true
										// below it.
										break;
									}

									intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
											(Uri) null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
									intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoplayIntent);
									this.startService(intent);
									break;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}

						return true;
					case 12:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
								if (cacheService != null) {
									cacheService.downloadFile(audioItem.url);
									return true;
								}

								intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
										(Uri) null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
								intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}

						return true;
					case 13:
						// Cancelling needs a bound cache service; without one nothing happens.
						if (playlist != null && cacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.url);
								return true;
							}
						}

						return true;
					case 14:
					case 15:
						playTrackAt(position);
						break;
					case 16:
						// Pause and stop apply only when the service is on this playlist and the
						// row is selectable.
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(),
									(Uri) null, this, audioService.getClass());
							this.startService(intent);
							return true;
						}

						return true;
					case 17:
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(),
									(Uri) null, this, audioService.getClass());
							this.startService(intent);
							return true;
						}

						return true;
					case 18:
						if (audioService != null && playlist != null) {
							boolean adapterChanged = false;

							// On this playlist the service position is reset too; either way, with
							// a cache service, the row's saved progress becomes 0 and the list
							// redraws.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPosition();
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(position), 0);
								}

								adapterChanged = true;
							} else if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
								adapterChanged = true;
							}

							if (adapterChanged) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}

						return true;
					case 19:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								if (cacheService != null) {
									cacheService.deleteDownload(audioItem.url);
									return true;
								}

								intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
										(Uri) null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
								startService(intent);
								return true;
							}
						}

						return true;
					default:
						// Unknown groups go to the superclass.
						return super.onContextItemSelected(item);
				}

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
		}

		// Sound or share groups whose flag is off, or a share that built no intent, end here as
		// handled.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// With sharing visible the share item is pinned to the toolbar with its icon; otherwise it
		// is removed.
		if (shareVisible) {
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

		// The refresh item is kept only when needRefresh is set, and a progress request parked
		// before the menu existed is applied now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the manager expands the playlist again.
				this.savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// Share text: the service's title unless it is the no_track string, plus the current
			// URL; else the playlist's current item via buildNowPlayingText; else the listening_to
			// string with the app's share name.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}

						text = text + item2.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = this.buildNowPlayingText(playlist.getCurrent());
				}

				if (text.length() == 0) {
					text = this.getString(R.string.listening_to, AppInfo.getShareName(this, accentColor));
				}

				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode, null);
				// handled stays false, so the superclass also sees the shuffle items.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					this.startService(stopIntent);
				}

				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.action.SAVE",
				null, this, Radio78982_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
		Radio78982_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	private void setTrackTitle(String text) {
		// statusText is updated even without a view, so the text survives recreation and later
		// comparisons.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);

		Intent intent;
		IntentFilter filter;
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {
			filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			filter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		syncPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// On a configuration change this runs after onPause, so the flag stays true from here
		// until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio78982_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_INITIAL_PLAYLIST_AGE);
			}

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Radio78982_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}

		if (this.audioReceiver != null) {
			broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Stopping the blinker can leave the clock hidden, so it is forced visible; the progress
		// loop is removed from both views it may be posted on.
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(progressUpdater);
		}

		// Views are dropped so they are looked up again next time; refresh progress is hidden
		// because the playlist receiver is now unregistered.
		trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Cancels any details fetch still running; the service reference is cleared before the
		// superclass tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A fetch still running is saved so onCreate knows one was pending.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's scroll view only while the dialog is
		// showing; otherwise no TrackInfoScrollY entry is written and onCreate restores 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Id 2 is the details dialog; its inflated view is kept for onPrepareDialog and the
			// scroll save, and OK or cancel clear showingTrackInfo.
			case 2:
				LayoutInflater layoutInflater = LayoutInflater.from(this);

				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			// Id 3 is an indeterminate progress dialog; cancelling it aborts the running fetch and
			// discards the pending item.
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}

					}
				});
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView trackTitle = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (trackTitle != null) {
						trackTitle.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
								? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
					}

					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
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

					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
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

					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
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

					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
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

					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied by post, after the new
							// description text is laid out.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Radio78982.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem item = this.pendingItem;
				if (item != null) {
					// Live streams with a new URL are queried by StreamInfoTask2; one matching
					// lastBadUrl, or with a null URL, gets empty info at once.
					if (item.source.isLive()) {
						if (this.isNewBadUrl(item.url)) {
							this.pendingItem = item;
							StreamInfoTask2.ResultCallback callback = new Radio78982StreamInfoCallback(this, item);
							StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
							this.trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.url});
						} else {
							this.fetchTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						this.pendingItem = item;
						TrackInfoListener callback = new Radio78982TagInfoListener(this, item);
						// Assets are opened through AssetManager with the playlist folder
						// prefixed: folder "audio" and URL "a.mp3" open "audio/a.mp3". An
						// IOException clears the fetch and posts a blank info runnable.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							this.trackInfoTask = assetTask;

							try {
								String path = item.url;
								String folder = this.playlist.folder;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}

								AssetFileDescriptor asset = this.getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{asset});
							} catch (IOException ex) {
								ex.printStackTrace();
								this.trackInfoTask = null;
								this.pendingItem = null;
								if (this.handler != null) {
									this.handler.post(new Radio78982BlankTrackInfoRunnable(this, item));
								}
							}
						} else {
							// Other files are read by StreamInfoTask from their URL.
							StreamInfoTask fileTask = new StreamInfoTask(callback);
							this.trackInfoTask = fileTask;
							fileTask.execute(new String[]{item.url});
						}
					}
				} else if (this.handler != null) {
					this.handler.post(new Radio78982TrackInfoErrorRunnable(this));
				}
		}

	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each mode; with no
			// playlist it starts from OFF.
			if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String message;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						message = this.getString(R.string.repeating_current_song);
						this.setRepeatMode(repeatMode, message);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = this.getString(R.string.repeating_all_songs);
						this.setRepeatMode(repeatMode, message);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						message = this.getString(R.string.repeat_is_off);
						this.setRepeatMode(repeatMode, message);
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode.
				if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else {
				Intent intent;
				// Dispatch order is next, pause, play, prev, stop; any other id returns.
				if (id != R.id.next) {
					if (id != R.id.pause) {
						if (id != R.id.play) {
							if (id != R.id.prev) {
								if (id != R.id.stop) {
									return;
								}

								if (audioService != null) {
									intent = new Intent(audioService.getStopAction(),
											null, this, audioService.getClass());
									this.startService(intent);
								}

								return;
							}

							// Previous and next go through the service when it plays this
							// playlist; otherwise only the local cursor moves and the list
							// redraws.
							if (this.isPlayingThisPlaylist()) {
								intent = new Intent(audioService.getPreviousAction(),
										null, this, audioService.getClass());
								this.startService(intent);
							} else if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}

							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							return;
						} else if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;

							Intent playIntent = new Intent(audioService.getPlayAction(),
									(Uri) null, this, audioService.getClass());
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex() : 0);
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE",
									3);
							this.startService(playIntent);
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return;
						}
					} else if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						this.startService(intent);
					}

					return;
				}

				if (this.isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this
							, audioService.getClass());
					this.startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
		}
	}

	/**
	 * Updates the shuffle mode on both the screen's and the service's playlists, then persists it
	 * as PLAYLIST_MODE; an announcement is toasted when non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {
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

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (announcement != null && announcement.length() > 0) {
			this.showToast(announcement);
		}

	}

	/**
	 * Sets repeat through the service's setter but directly on the screen's playlist, then
	 * persists it as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (announcement != null && announcement.length() > 0) {
			this.showToast(announcement);
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is on this playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the service's title and the pause button, with the clock
					// reset and steady.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}

						updatePlayButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					// Stopped resets seek bar and clock, shows play, and blanks the title unless
					// it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						String trackTitle = statusText;
						String noTrack = getString(R.string.no_track);
						if (trackTitle != null && !trackTitle.equals(noTrack)) {
							setTrackTitle("");
						}
						break;
					// Playing restarts the progress loop through syncPlaybackUi; Paused below
					// starts the blinker.
					case Playing:
						syncPlaybackUi();
						updatePlayButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0.
					int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setTimeText(timeString);
				} else {
					int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					String timeString = TimeFormatter.format(position);
					setTimeText(timeString);
				}
			} else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text is blanked while the service is
				// stopped and the title is not no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			} else if (!"net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
				if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
					// Errors replace the title with the service's message.
					String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}

		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;
			boolean samePlaylist;
			Playlist newPlaylist;
			if ("net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist or
				// one isSameAs the old one, and then the new list is handed to the service
				// directly.
				samePlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// A loaded playlist keeps the repeat mode of the current one, and shuffle comes from
				// getPlaylistMode.
				repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				newPlaylist = Radio78982_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The new list inherits the repeat and shuffle modes read before the swap, so
					// they come from the old list.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();
					// Saved right after loading; expansion does not save here because the EXPAND
					// request already asks the manager to save.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from the resource arrays.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				samePlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				newPlaylist = Radio78982_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Refresh progress ends whether or not a playlist arrived.
				hideRefreshProgress();
			} else if (!"net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("net.mivorio.dev260045.app408352.Radio78982.PlaylistManager.broadcast.ERROR".equals(action)) {
					String status = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
					if (status != null) {
						// valueOf throws on an unknown status; only ERROR_EXPANDING hides refresh
						// progress, while load and save errors are ignored.
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
						switch (playlistStatus) {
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
	}
}
