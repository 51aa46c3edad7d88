/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is either built at once from resource arrays, or
 * loaded and expanded by the Radio248041_PlaylistManager service, which reports back through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and registers the
 * receivers, and onStop saves the list, unbinds and unregisters them, so service callbacks and
 * broadcasts only reach the activity between those two calls. The playlist and audioService fields
 * are shared by every handler, and most UI updates are skipped unless the service is playing a
 * playlist that matches this one. Long-press menus add track-info dialogs filled by background
 * tasks, cache downloads and deletes, sharing, and setting a track as a ringtone after a
 * write-settings and storage-permission sequence.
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

public class Radio248041 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Codes 1 to 3 serve twice: as the runtime permission request code and as pendingType, so
	 * onRequestPermissionsResult can map the code straight back to a ringtone, notification or
	 * alarm type. Code 50 only tags the return from the system write-settings screen in
	 * onActivityResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	private boolean retainingConfig;
	/**
	 * When true, onCreateOptionsMenu keeps the refresh item; it is also saved and restored with
	 * the instance state, so a recreated activity keeps the same menu.
	 */
	private boolean needRefresh;
	/**
	 * Set when updateRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
	 * then expands the action view as soon as it finds the item, and hideRefreshAction clears it.
	 */
	private boolean progressWhenReady;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cancelled and dropped in onStop so that no background pass keeps running against a stopped
	 * activity.
	 */
	private Radio248041.CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when the title view is missing, so it
	 * survives recreation through the saved state and can be compared against the no-track string.
	 */
	private String statusText;
	/**
	 * True when the resource arrays describe a playlist that has to be expanded by the playlist
	 * manager service rather than built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * pendingAutoPlay starts track 0 once the list and service are both ready; autoPlayTrack holds
	 * a track index from the launching intent, with -1 meaning none, and is consumed once by
	 * whichever of onServiceConnected or refreshAdapter first has both a playlist and a service.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton stopButton;

	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	private final Handler mainHandler = new Handler();

	/**
	 * Toggled on every tick of blinkTimer so that the elapsed-time view alternates between visible
	 * and invisible while playback is paused.
	 */
	private boolean blinkVisible = false;

	private MenuItem refreshItem;

	/**
	 * Starting values only; applyThemeColors overwrites both once the toolbar theme or swatch
	 * colours are known.
	 */
	private int tintColor = -536870913;
	private int textColor = -536870913;

	private SeekBar seekBar;
	private Radio248041.AudioServiceReceiver audioServiceReceiver;
	private Radio248041.SetRingtoneReceiver setRingtoneReceiver;
	private Radio248041.PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private int toolbarColor;

	private static boolean defaultFlag = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Resource id of the app name, resolved lazily in onCreate and used in the fallback share
	 * text.
	 */
	int appNameId = -1;

	/**
	 * URI of a live stream recorded as having failed; dialog 3 compares each live item against it
	 * and shows empty info at once for a match instead of starting another query. It is saved and
	 * restored under its own key.
	 */
	volatile String lastFailedUrl;

	/**
	 * shareAllowed gates the share entry in each item's context menu, while shareVisible decides
	 * whether the toolbar share action is kept or removed.
	 */
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * State for the track-info flow: pendingItem is the item whose info is being fetched,
	 * currentTask is the running fetch, the trackInfo strings fill dialog 2, and showingTrackInfo
	 * is true while that dialog is open. All of it is saved across recreation.
	 */
	boolean showingTrackInfo;
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Remember the ringtone type and track index while the user visits the settings screen or
	 * answers a permission prompt; -1 in both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingItemIndex = -1;

	private AudioService audioService;
	/**
	 * bindRequested stops onStart from issuing a second bind while the first has not connected
	 * yet; both flags are cleared again in onStop after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Refreshed from preferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private boolean ringtoneAllowed = false;		// true to offer to use tracks as ringtones
	private boolean notificationAllowed = false;		// true to offer to use tracks as notification sounds
	private boolean alarmAllowed = false;			// true to offer to use tracks as alarm sounds

	// A service to load and cache audio data.
	private AudioCacheService audioCacheService;
	/**
	 * cacheSession is dropped whenever the cache service disconnects.
	 */
	private boolean cacheBound;
	private CacheLoader cacheSession;

	/**
	 * One Toast is reused, so a new shuffle or repeat message replaces the one on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Every broadcast is ignored unless the service is playing a playlist that matches this
	 * activity's, so another list's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
					intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
					// The state extra must be the exact name of a PlaybackState constant; valueOf
					// throws for any other string and for null.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {
						// Paused shows the play button and starts blinking the time, so the paused
						// position stays visible but flashes.
						case Paused:
							updatePlayButtons(false);
							startBlinking();
							break;
						case Playing:
							// Playing refreshes the title and time and restarts the once-a-second
							// progress updater before swapping the buttons.
							refreshPlayerUi();
							updatePlayButtons(true);
							stopBlinking();
							break;
						case Stopped:
							resetProgress();
							updatePlayButtons(false);
							stopBlinking();
							// Stopped clears the title unless it already shows the no-track text,
							// so that message is kept.
							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Preparing:
							// Preparing already shows the pause button and zeroes the seek bar and
							// time, so the user can pause before audio starts.
							if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
							updatePlayButtons(true);
							stopBlinking();
							if (seekBar != null) seekBar.setProgress(0);
							setTimeText("0:00");
							break;
					}
					// The whole list is redrawn so that row indicators follow the new playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
					// Both branches update the time text; the seek bar is only moved when it has
					// been found.
					if (seekBar != null) {
						int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
					// An empty or null text becomes the no-track string. A real text is blanked
					// when the service is stopped and the title already shows something other than
					// no-track; for example, a late title arriving after Stop leaves the title
					// empty.
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				}
				else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
					// The main activity doesn't act on this.
				}
				else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
					// Error messages reuse the title slot, and a null message leaves the title
					// unchanged.
					String message = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
					if (message != null) setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's results and moves the loaded or expanded list into the
	 * activity, the adapter and, where it applies, the audio service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is true when the service has no playlist at all or holds one matching
				// the old list; only then is the new list forced onto the service below.
				boolean wasPlaying = false;
				if (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					wasPlaying = true;
				}
				// Each loaded list keeps the current repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Read before the field is replaced, because getShuffleMode takes the mode from
				// the current playlist first.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager exposes its result through a static current playlist; a null result
				// leaves the activity's list untouched.
				Playlist newPlaylist = Radio248041_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track over into the new
					// list before it replaces the service's list.
					syncServicePlaylist(playlist);

					Radio248041.this.refreshAdapter();
					// A freshly loaded list is written back through the manager at once, and the
					// UI is then refreshed from the service state.
					Radio248041.this.savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					Radio248041.this.refreshPlayerUi();
					// Restores blinking when the service was already paused on this list before
					// the reload.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from the resource arrays.
				Radio248041.this.expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded list, but without a save here, because
				// expandPlaylist asks the manager to save after expanding; the refresh spinner is
				// collapsed whether or not a list came back.
				boolean wasPlaying = false;
				if (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					wasPlaying = true;
				}
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio248041_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					Radio248041.this.refreshAdapter();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				Radio248041.this.hideRefreshAction();
			}
			else if ("net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
				// changes anything, by collapsing the refresh spinner.
				String status = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus plStatus = PlaylistStatus.valueOf(status);

					switch (plStatus) {
						case ERROR_LOADING:
						{
						}
						break;

						case ERROR_EXPANDING:
						{
							Radio248041.this.hideRefreshAction();
						}
						break;

						case ERROR_SAVING:
						{
						}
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
			if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Connects the activity to the audio service; the binder carries a reference to the service
	 * that is read with get(), and later steps check the result for null.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			// Reconciles lists on connect: an empty service takes this playlist, while a service
			// already playing a matching list keeps its own instance, which the activity and
			// adapter adopt so both share one current index and state.
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				else if (playlist.matches(newPlaylist)) {
					playlist = newPlaylist;
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}

				// && binds tighter than ||, so the track plays when the service is stopped, or
				// when it is paused on a different list; a paused matching list is left alone. The
				// request is dropped either way, so it fires at most once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays set until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Points the cache service at its working file and then loads this activity's cache
			// file.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadFile("Radio248041_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Each tick shows or hides the time view according to blinkVisible and flips the flag;
	 * stopBlinking restores full visibility.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time text to the service position and reschedules itself every 1000
	 * ms for as long as the service reports playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int pos;
				if (seekBar != null) {
					pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					pos = audioService.getCurrentPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed && hasPhoneService()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio248041_activity_title);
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
		// Class names of possible parent activities, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItemIndex != -1) requestStoragePermission(pendingType, pendingItemIndex);
			}
			else {
				pendingType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {				// Start playback manually
				if (audioService != null) {
					// Play first hands this playlist to the service and then sends the play action
					// with the list's current index, or 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing this list, previous and next go through the service;
				// otherwise only the list's cursor moves and the rows are redrawn, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// switches to SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or
				// a null mode counts as OFF.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 6:					// Track info
				{
					// Stores the item and shows progress dialog 3; onPrepareDialog picks up
					// pendingItem and starts the fetch.
					if (playlist != null) {
						AudioItem audio = playlist.getItem(index);
						if (audio != null) {
							audio.type.isLive();
							pendingItem = audio;
							showDialog(3);
						}
					}
				}
				break;

				case 13:
				{
					// Cancelling only works through a bound cache service; without one nothing
					// happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audio = playlist.getItem(index);
						if (audio != null) {
							audioCacheService.cancelDownload(audio.uri);
						}
					}
				}
				break;

				case 12:					// Download to cache
				{
					if (playlist != null) {
						AudioItem audio = playlist.getItem(index);
						// Only downloadable, non-live items are fetched; the service is called
						// directly when bound, and otherwise asked through a start intent with
						// auto-play off.
						if (audio != null && audio.isDownloadable() && ! audio.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audio.uri);
							}
							else {
								Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audio.uri);
								intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

				case 11:					// Download to cache and autoplay when available
				{
					if (playlist != null) {
						AudioItem audio = playlist.getItem(index);
						if (audio != null && audio.isDownloadable() && ! audio.type.isLive()) {
							// Builds a PendingIntent for the play action carrying the index,
							// playlist id, manager prefix, title and a nested PendingIntent that
							// reloads the saved playlist, so the download can start playback later
							// even after this activity is gone. Fresh request codes from
							// IdGenerator keep each PendingIntent distinct from earlier ones.
							int requestCode = IdGenerator.next();
							Playlist p = playlist;
							String title = audio.title;
							Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
							if (p != null) playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", p.id);
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio248041_PlaylistManager.getActionPrefix());
							if (title != null && ! title.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
							}
							Intent loadIntent = Radio248041_PlaylistManager.buildLoadIntent(this, "Radio248041_playlist.json");
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (intent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audio.uri, false, true, intent);
								}
								else {
									Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audio.uri);
									downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
									downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", intent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

				// Groups 14 and 15 both start the selected track.
				case 14:
				case 15:					// Play
				{
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

				case 16:		// pause
				{
					// Pause and stop only act when the selected row is the current track of the
					// list the service is playing; any other row is ignored.
					if (audioService != null && playlist != null) {
						// Only act when the selected item is the current track of the playlist the service is playing
						Playlist playerList = audioService.getPlaylist();
						if (playlist.matches(playerList) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

				case 17:		// stop
				{
					if (audioService != null && playlist != null) {
						// Only act when the selected item is the current track of the playlist the service is playing
						Playlist playerList = audioService.getPlaylist();
						if (playlist.matches(playerList) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

				case 18:		// delete
				{
					boolean updateMainList = false;
					// Deleting resets the track's cache progress to 0; for the current playing
					// track the service position is reset as well. The rows are redrawn only when
					// something changed.
					if (audioService != null && playlist != null) {
						// The current track of the playing playlist is stopped before it is removed
						Playlist playerList = audioService.getPlaylist();
						if (playlist.matches(playerList) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							audioService.resetPosition();
							if (audioCacheService != null) audioCacheService.setProgress(playlist.getTrackUri(index), 0);
							updateMainList = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(index), 0);
							updateMainList = true;
						}

						if (updateMainList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				break;

				case 19:					// Delete cache
				{
					// Removes the cached copy, directly through a bound service or otherwise
					// through a DELETE intent.
					if (playlist != null) {
						AudioItem audio = playlist.getItem(index);
						if (audio != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(audio.uri);
							}
							else {
								Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audio.uri);
								startService(intent);
							}
						}
					}
				}
				break;

				case 1:					// Use the selected track as a ringtone
				{
					// Ringtone, notification and alarm all follow the same order: write-settings
					// permission first, then storage permission, then setAsRingtone.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
						}
						else {
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
						}
					}
				}
				break;

				case 2:					// Use the selected track as a notification sound
				{
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
						}
						else {
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
						}
					}
				}
				break;

				case 3:					// Use the selected track as an alarm sound
				{
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
						}
						else {
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
						}
					}
				}
				break;

				case 4:					// Share a description and/or a link to a track with someone else
				{
					// The share text comes from describeTrack, with a fallback naming the app, and
					// is sent as a plain-text ACTION_SEND.
					if (shareAllowed) {
						Intent sendIntent = null;
						if (this.playlist != null) {
							AudioItem audio = this.playlist.getItem(index);
							if (audio != null) {
								String text = describeTrack(audio);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio248041_activity_title);

		// Inflates the radio controls into the stub; the stub is hidden if inflation yields no
		// view.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep their own root id.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only while still null, the same lazy pattern updatePlayButtons
		// uses.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) appNameId = AppInfo.getAppNameResId(this);

		boolean trackInfoPending;
		// trackInfoPending is true when the info dialog was open or an info fetch was in progress
		// at save time.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to start automatically, or -1 when the launching intent carries
			// none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is loading or expanding, no second load is started. The result arrives
		// through PlaylistManagerReceiver.
		if (! Radio248041_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable list is loaded from the saved JSON with a maximum age of 24 × 60 × 60
			// × 1000 = 86,400,000 ms, or with 0 while the track-info dialog is open or pending.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio248041_track_types, R.array.Radio248041_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist((! showingTrackInfo && ! trackInfoPending ? 24L * 60L * 60L * 1000L : 0L));
			}
			else {
				// A non-expandable list is built synchronously from the four resource arrays and
				// shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio248041/radio_playlist_408352_260045_248041";
				Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio248041_track_files,
								 R.array.Radio248041_track_titles,
								 R.array.Radio248041_track_descriptions,
								 R.array.Radio248041_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else {
			// On a fresh start while the manager is busy, only the flags are recomputed; the list
			// itself arrives later by broadcast, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio248041_track_types, R.array.Radio248041_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio248041_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 asks applyThemeColors to take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// OK and cancel both clear showingTrackInfo, so the dialog is not
								// reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// cancel the running track info task
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) updateRefreshAction();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerLayout);
	}

	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:			// refresh the playlist
			{
				// The scroll position is saved first, so the rebuilt list can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			case R.id.stop:
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_off:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			case R.id.share:
			{
				String text = "";
				// With a current track, the text is "listening to" plus the now-playing title,
				// with the URI appended for web links; otherwise the list's current item is
				// described; an empty result falls back to the app name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isWebLink()) {
						if (text.length() > 0) text += " ";
						text += item2.uri;
					}
				}
				else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							AudioItem audio = playlist.getCurrentItem();
							text = describeTrack(audio);
						}
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
			}
			break;
		}
		if (! handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		else {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		retainingConfig = false;
		savePlaybackState();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
			{
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section hides its heading, line and text together when its value is
					// empty, so no empty heading is left behind.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null) artistLineView.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null) albumLineView.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog's layout pass,
								// once the text has its height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

			case 3:
			{
				final AudioItem item = pendingItem;
				if (item != null) {
					// A live stream whose URI differs from lastFailedUrl is queried with
					// StreamInfoTask2; the same URI shows empty info at once.
					if (item.type.isLive()) {
						if (isDifferentFromLastFailed(item.uri)) {
							this.pendingItem = item;
							StreamInfoTask2.ResultCallback callback = new StreamInfoResultCallback(this, item);

							StreamInfoTask2 task = new StreamInfoTask2(callback);
							currentTask = task;
							task.execute(item.uri);
						}
						else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else {
						this.pendingItem = item;
						TrackInfoListener callback = new Radio248041TrackInfoLoadedListener(this, item);

						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							currentTask = task;
							try {
								String path = item.uri;
								// Asset paths are prefixed with the playlist folder; for example
								// folder "radio" and uri "a.mp3" open "radio/a.mp3".
								String dir = playlist != null ? playlist.folder : null;
								if (dir != null && ! "".equals(dir)) {
									path = dir + "/" + path;
								}
								task.execute(getAssets().openFd(path));
							}
							catch (IOException e) {
								// If the asset cannot be opened, the fetch state is cleared and a
								// blank info dialog is posted instead.
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (mainHandler != null) {
									mainHandler.post(new ShowBlankTrackInfoRunnable(this, item));
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask(callback);
							currentTask = task;
							task.execute(item.uri);
						}

					}
				}
				else {
					// With nothing pending, an error runnable is posted rather than leaving the
					// progress dialog hanging.
					if (mainHandler != null) {
						mainHandler.post(new Radio248041TrackInfoErrorRunnable(this));
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio248041_PlaylistManager.readStatus(this);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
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

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (! Radio248041_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
		stopBlinking();
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int barColor, int barTextColor) {
		if (barColor != -1) {
			toolbarColor = barColor;
			LinearLayout l = (LinearLayout)findViewById(R.id.music_controls);
			if (l != null) {
				l.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(barTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the player
	 * state. The activity field must be set before execute, since doInBackground reads it without
	 * a check.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Void,Boolean> {
		Radio248041 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean modified = false;
			Playlist playlist = activity.playlist;

			if (playlist != null && activity.audioCacheService != null) {
				boolean useCache = CacheSettings.isCacheEnabled();
				boolean allowDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// wasPlaying means the service plays this list; otherwise an empty item stands
					// in for the current track, so isSameAs matches no real item.
					boolean wasPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current = (wasPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

					for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String key = item.uri;
						boolean isCurrent = item.isSameAs(current);

						if (activity.audioCacheService.contains(key)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							// A record marked cached loses that mark when caching is off or its
							// file is gone. A DOWNLOADED record becomes cached if its file exists,
							// and otherwise is reset to NONE.
							if (cacheItem.cached) {
								boolean existsInCache = useCache && activity.cachedFileExists(cacheItem.fileName);
								if (! existsInCache) {
									activity.audioCacheService.setCached(key, false);
									modified = true;
								}
							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean existsInCache = useCache && activity.cachedFileExists(cacheItem.fileName);
									if (existsInCache) {
										activity.audioCacheService.setCached(key, true);
									}
									else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}

							// With auto-download on, QUEUED non-live downloadable items start
							// downloading. A PLAYING or STREAMING mark on anything other than the
							// current playing track is changed to STOPPED.
							CacheItem.CacheState status = cacheItem.state;
							if (allowDownload && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && ! item.type.isLive()) {
									activity.audioCacheService.download(item.uri);
								}
							}
							else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								if (! wasPlaying || ! isCurrent) {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}

						if (wasPlaying && isCurrent) {
							// Mirror the player's state for the current track
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									modified = true;
								}
								else {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									modified = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}
				else {
					// Without a service, only the file checks run and no playback states are
					// touched.
					for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;

						if (activity.audioCacheService.contains(key)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							if (cacheItem.cached) {
								boolean existsInCache = useCache && activity.cachedFileExists(cacheItem.fileName);
								if (existsInCache) continue;
								activity.audioCacheService.setCached(key, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								boolean existsInCache = useCache && activity.cachedFileExists(cacheItem.fileName);
								if (existsInCache) {
									activity.audioCacheService.setCached(key, true);
								}
								else {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
							}
							modified = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(modified);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (! isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the parts present, appends the URI for web links,
	 * and falls back to the URI when there is no title. For example, title "Song", artist "A" and
	 * year "1999" give "Song (A, 1999)". The result is always wrapped in the listening-to string.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					String extras = title + " (";
					if (hasArtist) {
						extras += artist;
						if (hasAlbum) {
							extras += ", " + album;
						}
						if (hasYear) {
							extras += ", " + year;
						}
					}
					else if (hasAlbum) {
						extras += album;
						if (hasYear) {
							extras += ", " + year;
						}
					}
					else if (hasYear) {
						extras += year;
					}
					title = extras + ")";
				}

				if (item.isWebLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				text = title;
			}
			else {
				String s = item.uri;
				if (s != null && s.length() > 0) text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Before Android M no permission is needed, so the method returns true.
	 */
	private boolean canWriteSettings() {
		boolean status = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			status = Settings.System.canWrite(this);
		}
		return status;
	}

	/**
	 * Returns false only when a telephony manager exists and reports PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		boolean status = true;
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tMgr != null) {
			int phoneType = tMgr.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				status = false;
			}
		}
		return status;
	}

	/**
	 * A barTextColor of -1 reads the toolbar theme's text colour; if the theme cannot be resolved,
	 * the earlier textColor is kept. Only textColor is applied to the play, pause and stop icons
	 * and to the title and time texts.
	 */
	private void applyThemeColors(int barTextColor) {
		if (barTextColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				barTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				textColor = barTextColor;
			}
		}
		else {
			textColor = barTextColor;
		}

		tintColor = textColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}

		ImageView i;
		i = (ImageView)findViewById(R.id.play);
		if (i != null) {
			i.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		i = (ImageView)findViewById(R.id.pause);
		if (i != null) {
			i.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView)findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(textColor);
		}
		t = (TextView)findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(textColor);
		}
		i = (ImageView)findViewById(R.id.stop);
		if (i != null) {
			i.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Maps RingtoneManager types to their display names and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * Lower-cases the prefix and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String prefix = "Radio";
		String eventName = prefix.toLowerCase() + "_" + "event";
		return eventName;
	}

	/**
	 * Publishes a playlist carrying the folder path, modes and id as the manager's current list
	 * before the service starts. The resource array ids let the manager fill in the tracks, and
	 * SAVE_AFTER_EXPANDING makes it write the result to the playlist file.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio248041_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio248041.this);
		expander.path = "Radio248041/radio_playlist_408352_260045_248041";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Playlist p = expander.build();
		Radio248041_PlaylistManager.setCurrentPlaylist(p);

		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
		                      R.array.Radio248041_track_files);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
		                      R.array.Radio248041_track_titles);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                      R.array.Radio248041_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                      R.array.Radio248041_track_types);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio248041_playlist.json");

		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh spinner, or records the request if the menu item does not exist yet.
		updateRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, scrolls to the saved
	 * "listIndex" (0 by default), then consumes any pending auto-play under the same rule as
	 * onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(Radio248041.this, Radio248041.this, this,
					                playlist, R.layout.audio_list_row_radio248041);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist playerList = audioService.getPlaylist();
				boolean playlistsMatch = playlist.matches(playerList);
				if (audioService.isStopped() || (audioService.isPaused() && ! playlistsMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay) {
				Playlist playerList = audioService.getPlaylist();
				boolean playlistsMatch = playlist.matches(playerList);
				if (audioService.isStopped() || (audioService.isPaused() && ! playlistsMatch)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * A null URI never counts as different, so such items never start a stream query; while
	 * lastFailedUrl is null, any non-null URI counts as different.
	 */
	private boolean isDifferentFromLastFailed(String url) {
		boolean isDifferent = false;
		if (url != null) {
			isDifferent = ! url.equals(lastFailedUrl);
		}
		return isDifferent;
	}

	/**
	 * False when there is no cache service or no file name; otherwise checks that the file exists
	 * at the service's cache path.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Asks the manager to load the playlist file if it is not older than maxAge milliseconds; the
	 * result arrives as a broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.action.LOAD", null, this, Radio248041_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio248041_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the current track when the service plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				// When the service holds a different object that still matches the new list, the
				// current track is carried over: the service list's index is used if it still
				// points at the service's current item, and otherwise the item is looked up in the
				// new list, first as an item and then by URI. A service playing an unrelated list
				// is left as it is.
				if (! audioPlaylist.equals(playlist)) {
					if (! audioPlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = audioPlaylist.getCurrentIndex();
					if (currentIndex == -1 || ! AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied into the new list whenever the service
				// has any list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Only acts when the service plays this list. The title is fetched only when the title view
	 * has been dropped, and pending progress callbacks are removed before posting, so only one
	 * updater chain runs.
	 */
	private void refreshPlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			int pos;
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				pos = audioService.getCurrentPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Moves the list cursor, fetches the item through the adapter, and sends the play action for
	 * that index once the list is on the service. If the service is not bound, the same intent is
	 * used to bind.
	 */
	private void playTrack(int index) {
		AudioItem audioItem = null;
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the title view makes refreshPlayerUi fetch the new now-playing text.
			trackTitleView = null;
			if (! serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * The manager saves its static current playlist, so that playlist is set before the service is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio248041.PlaylistManager.action.SAVE", null, this, Radio248041_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio248041_playlist.json");

		Radio248041_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, plus the list's player state and
	 * current index; commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int playingIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", playingIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shuffle and repeat modes go to this named preference file, apart from the activity's own
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * False when either the service or the list is missing; otherwise true when the service's list
	 * matches this one.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			Playlist running = audioService.getPlaylist();
			if (playlist.matches(running)) playing = true;
		}
		return playing;
	}

	/**
	 * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to both this list and the service's list and persists it under
	 * "PLAYLIST_MODE"; menu callers pass null, so their change stays silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist playerList;
		if (audioService != null) {
			playerList = audioService.getPlaylist();
		}
		else {
			playerList = null;
		}
		if (playerList != null) {
			playerList.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Goes through the service's setter as well as the playlist field, and persists the mode under
	 * "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * statusText is set even when the view cannot be found, so the text is still saved and shown
	 * after recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise progressWhenReady asks
	 * onCreateOptionsMenu to do it later.
	 */
	private void updateRefreshAction() {
		boolean reallyStarting = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			reallyStarting = false;
		}
		progressWhenReady = reallyStarting;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing until the time view has been found; afterwards the view is left visible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * The playing flag is forced to false unless the service plays this list, and exactly one of
	 * the play and pause buttons is shown.
	 */
	private void updatePlayButtons(boolean startPlaying) {
		startPlaying = (startPlaying && isPlayingThisPlaylist() ? true : false);

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (startPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (startPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the time view up lazily; before the controls exist the text is simply dropped.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	/**
	 * Requires mounted external storage, a valid index and a non-live item; a phone ringtone
	 * additionally needs phone service. The item, folder and type go to SetRingtoneService, whose
	 * result is broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		AudioItem item = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						// A ringtone is only set on devices with phone service.
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the request and asks for confirmation; OK opens the system write-settings screen for
	 * this package, and the answer returns through onActivityResult with
	 * REQUEST_MANAGE_WRITE_SETTINGS. Cancel or dismissal clears the pending request.
	 */
	private void requestWriteSettings(final int type, final int index) {
		pendingType = type;
		pendingItemIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  new DialogInterface.OnClickListener() {
			                  @Override
			                  public void onClick(DialogInterface dialogInterface, int which) {
				                  switch (which) {
					                  case DialogInterface.BUTTON_POSITIVE: {
						                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						                  intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
						                  startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
					                  }
					                  break;

					                  case DialogInterface.BUTTON_NEGATIVE:
					                  default: {
						                  pendingType = -1;
						                  pendingItemIndex = -1;
					                  }
					                  break;
				                  }
			                  }
		                  },
		                  new DialogInterface.OnCancelListener() {
				                  @Override
				                  public void onCancel(DialogInterface dialog) {
					                  pendingType = -1;
					                  pendingItemIndex = -1;
				                  }
			                  });
	}

	/**
	 * Without storage permission, either a rationale dialog or a direct request follows, using the
	 * type as the request code. With permission already granted, the ringtone is set at once and
	 * the pending state is cleared.
	 */
	private void requestStoragePermission(int type, final int index) {
		pendingType = type;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				                  new DialogInterface.OnClickListener() {
					                  @Override
					                  public void onClick(DialogInterface dialogInterface, int which) {
						                  switch (which) {
							                  case DialogInterface.BUTTON_POSITIVE: {
								                  ActivityCompat.requestPermissions(Radio248041.this,
								                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                                                    pendingType);
							                  }
							                  break;

							                  case DialogInterface.BUTTON_NEGATIVE:
							                  default: {
								                  pendingType = -1;
								                  pendingItemIndex = -1;
							                  }
							                  break;
						                  }
					                  }
				                  },
				                  new DialogInterface.OnCancelListener() {
					                  @Override
					                  public void onCancel(DialogInterface dialog) {
						                  pendingType = -1;
						                  pendingItemIndex = -1;
					                  }
				                  });
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			switch (type) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener yesNoListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		                            .setPositiveButton(android.R.string.ok, yesNoListener)
		                            .setNegativeButton(android.R.string.cancel, yesNoListener)
		                            .setOnCancelListener(cancelListener)
		                            .create()
		                            .show();
	}

	/**
	 * Empty messages are skipped; otherwise the shared Toast gets the new text and is shown again.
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
	 * Clears the fetch state and posts the dialog work to the handler created with the activity,
	 * so the progress dialog is removed and dialog 2 is filled and shown there, scrolled to the
	 * top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		currentTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastFailed(item.uri);
				}
			});
		}
	}

	/**
	 * Info counts only when non-null and not the object TrackInfo2.empty() returns. The title then
	 * gains a blank line and the song title, and the stream block lists status, current and unique
	 * listeners, peak, maximum and bitrate on five lines. Artist, album and year are always
	 * cleared, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		if (info != null && info != TrackInfo2.empty()) {
			String line = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + line + line + info.getSongTitle() : item.title);
			shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
					getString(R.string.metadata_max_listeners, info.maxListeners) + line +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

}
