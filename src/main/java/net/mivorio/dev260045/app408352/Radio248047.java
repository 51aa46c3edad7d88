/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * reflecting its state in the title, elapsed time, seek bar, play/pause buttons and list rows. The
 * playlist is either built at once from resource arrays or requested from the
 * Radio248047_PlaylistManager service (LOAD, EXPAND, SAVE), which hands it back through a static
 * slot plus a local broadcast that PlaylistManagerReceiver turns into the playlist field and
 * passes to the service. onStart binds the audio service and registers three local receivers, and
 * onStop undoes both, so broadcast handling and service calls happen only between those two
 * callbacks. Row context menus share text, fetch track info in background tasks shown through
 * dialogs 2 and 3, drive the cache service, or set a ringtone via SetRingtoneService after the
 * write-settings and storage permission round trips.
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
 * Implements View.OnClickListener for the control buttons and the adapter's row-click and
 * context-menu callbacks; the adapter is created in refreshList with this activity as both
 * listeners.
 */
public class Radio248047 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker serves every instance; isParentReachable is its only use here, asking
	 * about the "material" theme.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	private static boolean firstLaunch = true;
	/**
	 * Set when the activity hands out its non-configuration instance ahead of a configuration
	 * change, and cleared again in onPause.
	 */
	private boolean retainingConfig;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Starting colour for the control tints; applyToolbarColor replaces it with a colour taken
	 * from the toolbar theme or from the swatch callback.
	 */
	private int accentColor = 0xdfffffff;
	private int toolbarTint = 0xdfffffff;
	/**
	 * Request type of a ringtone action waiting on a permission: 1 ringtone, 2 notification sound,
	 * 3 alarm sound, -1 none. It doubles as the runtime-permission request code, so
	 * onRequestPermissionsResult can map the grant back to a RingtoneManager type.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist row waiting for that permission, or -1; both fields are cleared together on every
	 * deny, cancel and completion path.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Builds "radio_event" by lower-casing the literal and appending the suffix.
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Falls back to OFF with no playlist, so the repeat toggle in onClick starts its OFF,
	 * ONE_TRACK, ALL_TRACKS cycle from the beginning, and a reloaded playlist inherits OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Reconciles the cache service's per-uri cached flag and state with the files on disk and with
	 * what the audio service is doing right now, then redraws the list if anything moved. The
	 * activity field has to be assigned before execute, since doInBackground reads every
	 * collaborator through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio248047 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true on any write to the cache service, which is what decides whether
			// onPostExecute redraws the list.
			boolean playlistChanged = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				// Both settings are read once per run, so a change made mid-run takes effect on
				// the next run.
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean cacheStreaming = CacheSettings.isDownloadAllowed();
				if(activity.audioService != null) {
					// When the service is playing some other playlist its current item is not
					// ours, so an empty item is used instead and isCurrentItem comes out false for
					// these rows.
					boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked before each item, so cancel(true) from onStop stops
					// the walk between items rather than mid-update.
					for(int i=0;i<count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// Only uris the cache service reports as downloaded have their flag
							// and state reconciled; other items can still pick up a playback
							// status below.
							if(activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// An item flagged as cached keeps the flag only while caching is
								// enabled and its file still exists under the cache path;
								// otherwise the flag is cleared.
								if(cacheItem.cached) {
									if(!(keepCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										playlistChanged = true;
									}
								} else {
									// An unflagged item in DOWNLOADED state is promoted to flagged
									// when its file is present and caching is on; otherwise its
									// state falls back to NONE so the row no longer shows a
									// download.
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if(keepCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
											activity.audioCacheService.setItemFlag(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										playlistChanged = true;
									}
								}
								
								// Handle potential stuck cache tasks and request missing downloads
								CacheItem.CacheState cacheState = cacheItem.state;
								// A QUEUED item is asked for again when downloading is allowed,
								// but never for non-downloadable items or live streams, which the
								// download path does not accept.
								if(cacheStreaming && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on an item the service is not
									// currently on is turned into STOPPED, clearing marks left
									// behind by an earlier track or playlist.
									if(!matches || !isCurrentItem) {
										// Not currently playing this item
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}
							
							// The service's current item takes its status from live playback:
							// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
							// service leaves the status as it is.
							if(matches && isCurrentItem) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									playlistChanged = true;
								} else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the cached-flag and DOWNLOADED
					// reconciliation runs, since no row can be the current one.
					int count = activity.playlist.size();
					for(int i=0;i<count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.cached) {
									if(!(keepCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										playlistChanged = true;
									}
								} else {
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if(keepCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
											activity.audioCacheService.setItemFlag(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										playlistChanged = true;
									}
								}
							}
						}
					}							
				}
			}
			// Boxed because the raw AsyncTask hands results over as Object; onPostExecute casts it
			// back.
			return new Boolean(playlistChanged);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean boolResult = (Boolean) result;
			// A cancelled task skips the redraw; otherwise the adapter is notified only when
			// something changed and the list still has an adapter.
			if(!isCancelled()) {
				if(boolResult && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	private CacheSyncTask cacheSyncTask;
	private String statusText;

	/**
	 * False for a missing cache service or a null or empty name; otherwise checks that the file at
	 * the service's cache path for that name exists.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Turns audio service broadcasts into UI updates; registered in onStart and unregistered in
	 * onStop through the local broadcast manager.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays some other playlist, so this
			// screen does not show another activity's track.
			if(!isPlayingThisPlaylist()) {
				return;
			}
			if("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name a PlaybackState constant; a missing or
				// unknown name throws.
				switch(AudioService.PlaybackState.valueOf(state)) {
					// Preparing: show the service's title, show the pause button, stop any
					// blinking and zero the seek bar and time.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped: progress and buttons are reset; the title is blanked unless it
					// already shows the "no track" text, which stays on screen.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						String none = getString(R.string.no_track);
						if(statusText != null && !statusText.equals(none)) {
							setTrackTitle("");
						}
						break;
					// Playing: refreshPlaybackUi restarts the one-second progress loop and updates
					// the title if needed.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused: the elapsed time blinks until the next Preparing, Stopped or Playing
					// state, or onStop, stops it.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The position extra feeds both the seek bar progress and the formatted time,
					// defaulting to 0 when absent.
					int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows "no track". Non-empty text arriving while the
				// service is stopped and the title shows something other than "no track" is
				// blanked, e.g. a late stream title after Stop leaves an empty line instead.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title; a broadcast without a message
				// changes nothing.
				String msg = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
				if(msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;

	/**
	 * Connection for the audio service bound in onStart and in playTrack; connecting syncs the UI,
	 * shares the playlist with the service and consumes any pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be this app's ServiceBinder; the service is read from its
			// service field.
			audioService = (AudioService) ((ServiceBinder)binder).service.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service already paused on this playlist makes the time blink at once, as the
			// Paused broadcast would have.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if(playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if(p != null && p.size() != 0) {
					// When the service already holds a matching playlist that object replaces
					// ours, so the activity and the service share one current index and player
					// state.
					if(playlist.matches(p)) {
						playlist = p;
						// Every path that hands a playlist to the service sets playerType to 3
						// alongside it.
						audioService.playerType = 3;
						audioService.setPlayRequested(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// Audio service is just starting up
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setPlayRequested(false);
				}
				if(autoPlayTrack >= 0) {
					// Reads as isStopped() || (isPaused() && not our playlist): a service paused
					// on this playlist is left paused, while one paused elsewhere is switched to
					// the requested track.
					if(audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					// Returning here keeps autoPlayPending from also starting track 0 after an
					// explicit track was requested.
					return;
				}
				if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	/**
	 * Connection for the cache service; on connect it names the cache file and loads this screen's
	 * cache data.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).service.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCache("Radio248047_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			metadataStore = null;
		}

	};

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Handles the replies of the playlist manager service to LOAD, EXPAND and SAVE requests; the
	 * playlist itself comes from the manager's static current-playlist slot, not from the
	 * broadcast.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: the service may take the new
				// playlist when it holds none or one matching ours, so a playing track keeps
				// going.
				boolean atSameTrack = false;
				if(audioService != null) {
					if(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
						atSameTrack = true;
					}
				}
				// A loaded playlist takes the current repeat mode and the current shuffle
				// mode, not the modes stored with it.
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio248047_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					playlist = p;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = shuffleMode;
					// selectPlaylist carries the service's current track into the new playlist
					// before the list is redrawn.
					selectPlaylist(playlist);
					Radio248047.this.refreshList();
					// Written back through a SAVE request, so the stored copy carries the repeat
					// and shuffle modes just applied.
					savePlaylist();
					if(atSameTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if(audioService != null && isPlayingThisPlaylist()) {
						if(audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored copy was usable, so the playlist is rebuilt from the resource arrays
				// through an EXPAND request.
				expandPlaylist();
			} else if("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as a load, but no save follows because expandPlaylist already
				// asks the service to save after expanding.
				boolean atSameTrack = false;
				if(audioService != null) {
					if(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
						atSameTrack = true;
					}
				}
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio248047_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					playlist = p;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = shuffleMode;
					selectPlaylist(playlist);
					Radio248047.this.refreshList();
					if(atSameTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner collapses even when the manager's slot holds no playlist, so
				// it cannot stay spinning.
				hideRefreshProgress();
			} else if("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
				if(status != null) {
					// valueOf throws for a status name outside PlaylistStatus; only
					// ERROR_EXPANDING changes the UI, by collapsing the refresh spinner.
					PlaylistStatus status2 = PlaylistStatus.valueOf(status);
					switch(status2) {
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
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}

	});

	private void startBlinking() {
		if(blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Only stops when the time view has been looked up, and leaves it visible so a pause that ends
	 * mid-blink does not hide the time.
	 */
	private void stopBlinking() {
		if(blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar reference is looked up lazily because onStop clears it.
	 */
	private void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * serviceBound follows the connection callbacks; bindRequested stops onStart and playTrack
	 * from issuing a second bindService while one is pending, and onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean blinkVisible = false;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
	 * applies it once refreshItem is available, and it is saved across rotation.
	 */
	private boolean progressWhenReady;
	private boolean playlistExpandable;
	/**
	 * Whether the refresh action stays in the options menu; true for playlists the manager
	 * expands.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * The running track-info lookup, cancelled from the progress dialog's cancel listener and from
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	private AudioCacheService audioCacheService;
	private CacheLoader metadataStore;
	private boolean cacheBound;
	/**
	 * Uri of the last live stream whose info lookup reported an error; isNewSource uses it to skip
	 * a repeat lookup, and it survives rotation in the instance state.
	 */
	volatile String lastBadSource;
	/**
	 * Requests playback of track 0 once the list and service are both ready; onCreate clears it,
	 * so only an explicit AutoPlayTrack extra starts playback here.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; refreshList or
	 * onServiceConnected consumes it, whichever first runs with both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;

	/**
	 * Records the request first so the rationale dialog, the permission callback or
	 * onActivityResult can resume it. Without storage permission it asks for it; with it, types 1,
	 * 2 and 3 map straight to the ringtone, notification and alarm RingtoneManager types and the
	 * pending request is cleared.
	 */
	private void applyRingtoneWithPermission(int type, int index) {
		this.permissionRequestCode = type;
		this.pendingItemIndex = index;

		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case  DialogInterface.BUTTON_POSITIVE:
								// The stored type is used as the request code, so
								// onRequestPermissionsResult maps 1, 2 or 3 back to a ringtone
								// type.
								ActivityCompat.requestPermissions(Radio248047.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
								break;
							case  DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}						
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// Also uses the type as request code; the pending fields stay set until the
				// permission result arrives.
				ActivityCompat.requestPermissions(Radio248047.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
				// permissionRequestCode and pendingItemIndex are set up above
			}
		} else {
			switch(type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * freshness is sent as the maximum age in milliseconds a stored playlist may have to be loaded
	 * instead of rebuilt; onCreate passes 0 when restoring a track-info dialog, otherwise one day.
	 */
	private void loadPlaylist(long freshness) {
		Intent requestIntent = new Intent("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.action.LOAD", null, this, Radio248047_PlaylistManager.class);
		requestIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio248047_playlist.json");
		requestIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
		startService(requestIntent);
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing by back or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Radio248047.this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Called when a lookup finishes; dialog work is posted to the handler, which was created on
	 * the thread that built the activity, so the spinner and info dialog are changed there
	 * whatever thread reported the result.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// Clearing gettingTrackItem keeps a rotation from restarting the lookup from here
		// on.
		pendingTask = null;
		gettingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					// A result other than the empty instance adds its description under the title
					// after a blank line, e.g. title "Jazz FM" with description "Live" gives "Jazz
					// FM", an empty line, then "Live".
					if(trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String nl = System.getProperty("line.separator");
						trackInfoTitle = trackInfo.getDescription().length() > 0 ? item.title + nl + nl + trackInfo.getDescription() : item.title;
						// Five lines: online or offline from a non-zero status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						trackInfoShoutcast =
								(trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections for radio items.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewSource(item.uri);
				}

			});
		}
	}

	private void updatePlayPauseButtons(boolean hasTrack) {
		// The pause button shows only when a track is active and the service plays this playlist;
		// otherwise play shows, so exactly one of the two is visible when both exist.
		Boolean playing = hasTrack && isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * String resource id of the app title used in share text when nothing else is available;
	 * resolved once in onCreate.
	 */
	int fallbackTitle = -1;

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; a remote item then gets " " and its uri appended. With no title the
	 * uri alone is used, and with neither the listening_to resource wraps an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String shareText = "";
		if(item != null) {
			String title = item.title;
			String trackValue = item.uri;
			if(title != null && title.length() > 0) {
				String artistValue = item.artist;
				String albumValue = item.album;
				String yearValue = item.year;
				boolean hasArtist = artistValue != null && artistValue.length() > 0;
				boolean hasAlbum = albumValue != null && albumValue.length() > 0;
				boolean hasYear = yearValue != null && yearValue.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					shareText = title + " (";
					if(hasArtist) {
						shareText += artistValue + (hasAlbum ? ", " + albumValue : "") + (hasYear ? ", " + yearValue : "");
					} else if(hasAlbum) {
						shareText += albumValue + (hasYear ? ", " + yearValue : "");
					} else if(hasYear) {
						shareText += yearValue;
					}
					shareText += ")";
				} else {
					shareText = title;
				}
				if(item.isRemote()) {
					shareText += (shareText.length() > 0 ? " " : "") + item.uri;
				}
			} else if(trackValue != null && trackValue.length() > 0) {
				shareText = item.uri;
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	private boolean isNewSource(String source) {
		// True for a non-null uri that differs from the last one that failed, so a stream that
		// failed before is not looked up again; a null uri gives false.
		return source != null && (lastBadSource == null || !source.equals(lastBadSource));
	}

	/**
	 * One Toast is reused, so quick repeat or shuffle toggles replace the message instead of
	 * queueing several.
	 */
	private void showToast(String msg) {
		if(msg != null && msg.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Stores the pending ringtone request, then offers the system write-settings screen for this
	 * package; request code 50 brings the result back to onActivityResult, which resumes the
	 * request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		this.permissionRequestCode = type;
		this.pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case  DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
						startActivityForResult(intent, 50);
						break;
					case  DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Sets the mode on our playlist and on the service's playlist, which may be a different
	 * object, and stores it under PLAYLIST_MODE in the player preferences, which getPlaylistMode
	 * reads first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String broadcastText) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist playlist2 = null;
		if(audioService != null) {
			playlist2 = audioService.getPlaylist();
		}
		if(playlist2 != null) {
			playlist2.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(broadcastText != null && broadcastText.length() > 0) {
			showToast(broadcastText);
		}
	}

	/**
	 * The service is told first, then our playlist; the stored REPEAT_MODE is written, though
	 * getRepeatMode reads the playlist field rather than the preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String broadcastText) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(broadcastText != null && broadcastText.length() > 0) {
			showToast(broadcastText);
		}
	}

	/**
	 * Refreshes seek bar and time from the service and re-posts itself one second later while
	 * playback continues, so the loop ends by itself on pause or stop; a position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position == -1) {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					} else {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if(position == -1) {
						setCurrentTime("0:00");
					} else {
						setCurrentTime(TimeFormatter.format(position));
					}
					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}

	};

	/**
	 * The time view is looked up lazily because it can be requested before or after onStop clears
	 * view references.
	 */
	private void setCurrentTime(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is the shown title; the audio receiver compares it with the "no track" text and
	 * it is saved across rotation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the current index, hands the playlist to the service and sends the play action with the
	 * track index. Nothing is sent when the adapter has no item at that index, though the index
	 * has already moved.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		Object item = adapter != null ? adapter.getItem(index) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setPlayRequested(false);
			Intent runServiceIntent = new Intent(audioService.getPlayAction(), null, Radio248047.this, audioService.getClass());
			runServiceIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
			startService(runServiceIntent);
			// Dropping the title view makes refreshPlaybackUi, which sets the title only when the
			// view is not cached, take the new title from the service.
			trackTitleView = null;
			// An unbound service is bound here and its connection callback refreshes the UI; a
			// bound one is refreshed at once.
			if(!serviceBound) {
				bindRequested = true;
				bindService(runServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws, and every caller
	 * here passes one of the three types.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch(type) {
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

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream and, for ringtones, that the device has telephony;
	 * each failure shows a long toast, and success hands item, folder and type to
	 * SetRingtoneService.
	 */
	private void setRingtone(int index, int type) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Puts a playlist built from the expander settings alone into the manager's static slot, then
	 * asks the manager service to build the tracks from the four resource arrays and save the
	 * result; the reply arrives as PLAYLIST_EXPANDED.
	 */
	private final void expandPlaylist() {
		final Intent requestIntent = new Intent("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio248047_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio248047.this);
		expander.storageKey = "Radio248047/radio_playlist_408352_260045_248047";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		// Repeat starts OFF here; the EXPANDED handler reapplies the current repeat and shuffle
		// modes to the result.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.owner = getClass().getName();
		Radio248047_PlaylistManager.setCurrentPlaylist(expander.build());
		requestIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248047_track_files);
		requestIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248047_track_titles);
		requestIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248047_track_descriptions);
		requestIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248047_track_types);
		requestIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio248047_playlist.json");
		requestIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(requestIntent);
		// Shows the refresh spinner now, or defers it until the options menu exists.
		updateRefreshItem();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps the playlist into it, restores the scroll
	 * position saved by savePlaylistState and then consumes any auto-play request once the service
	 * is bound.
	 */
	private void refreshList() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, Radio248047.this, Radio248047.this, playlist, R.layout.audio_list_row_radio248047));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if(playlist != null && audioService != null) {
			// Auto-play runs only when the service is stopped, or is paused on some other playlist.
			// A pause on this same playlist is left alone, and the request is used up either way.
			if(autoPlayTrack >= 0) {
				Playlist p = audioService.getPlaylist();			// Get current playlist being played
				boolean matches = playlist.matches(p);
				if(audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if(!autoPlayPending) {
					// With no auto-play request there is nothing more to do; the early return also
					// leaves autoPlayPending as it is.
					return;
				}
				Playlist p = audioService.getPlaylist();			// Get current playlist being played
				boolean matches = playlist.matches(p);
				if(audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preferences file shared by the shuffle and repeat settings; getPreferences elsewhere uses
	 * this activity's own file for the list position and track.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: stored PLAYLIST_MODE, then our playlist's mode, then the service's,
	 * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if(savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) so refreshList can scroll
	 * back to it, plus the player state and current track of the playlist.
	 */
	private final void savePlaylistState() {
		if(layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both service and playlist exist and the service's playlist matches ours;
	 * receivers and controls use it to decide whether to act on the service.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// From API 23 changing system ringtones needs the write-settings grant; earlier versions
		// need none.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;	// Okay up to API 22
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present; PHONE_TYPE_NONE marks a device
		// without a phone radio, which hides and refuses the ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Expands the refresh item's action view as a progress indicator when the menu exists;
	 * otherwise records the wish in progressWhenReady.
	 */
	private void updateRefreshItem() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Acts only while the service plays this playlist: title if the view is not cached yet,
	 * current time, a restarted one-second progress loop while playing, and the play/pause
	 * buttons.
	 */
	private void refreshPlaybackUi() {
		if(audioService != null) {
			if(isPlayingThisPlaylist()) {
				if(audioService.hasTrack()) {
					if(trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if(position == -1) {
						setCurrentTime("0:00");
					} else {
						setCurrentTime(TimeFormatter.format(position));
					}
					if(audioService.isPlaying() && currentTimeView != null) {
						// Removing before posting keeps repeated refreshes from starting several
						// progress loops on this view.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setCurrentTime("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Created during construction, so posted runnables run on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
	 * request is started.
	 */
	private void savePlaylist() {
		final Intent requestIntent = new Intent("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.action.SAVE", null, this, Radio248047_PlaylistManager.class);
		requestIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio248047_playlist.json");
		Radio248047_PlaylistManager.setCurrentPlaylist(playlist);
		startService(requestIntent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions from the adapter are ignored rather than passed to playTrack.
		if(position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, since setRingtone refuses ringtones on
			// devices without it.
			if(ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			switch(v.getId()) {
				case R.id.play:
					// Play hands our playlist to the service and starts the current track, or
					// index 0 when there is no playlist.
					if(audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, Radio248047.this, audioService.getClass());
						int index = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
						intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
						startService(intent);
						eventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if(audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, Radio248047.this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if(audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, Radio248047.this, audioService.getClass()));
					}
					break;
				case R.id.prev:
					// When the service is on this playlist, previous and next go to the service;
					// otherwise only our playlist's current index moves and the rows are redrawn.
					if(isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getPrevAction(), null, Radio248047.this, audioService.getClass()));
					} else {
						if(playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Radio248047.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if(isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, Radio248047.this, audioService.getClass()));
					} else {
						if(playlist != null) {
							playlist.advance(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Radio248047.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, announcing each step
					// with a toast.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch(repeatMode) {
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
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles from the stored mode, so anything other than SEQUENTIAL
					// turns shuffle off.
					if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the buttons, restores dialog and title state, then either
	 * builds the playlist at once or asks the manager for it; when the manager is already busy the
	 * screen waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio248047_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is inflated before the buttons are looked up because play, pause and stop live
		// in the inflated radio_controls layout.
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID keeps the inflated layout's own id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if(view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		boolean stopped = false;
		Intent intent;

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(fallbackTitle == -1) {
			fallbackTitle = AppInfo.getTitleId(Radio248047.this);	// Used to share when there is no track text
		}
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restoring an open info dialog or a running lookup sets stopped, which makes the load
			// below ask for a maximum age of 0.
			stopped = showingTrackInfo;
			lastBadSource = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(gettingTrackItem != null) {
				stopped = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		intent = getIntent();
		if(intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// With the manager idle: a non-expandable playlist is built at once from the resource
		// arrays and shown, while an expandable one is requested through LOAD and arrives by
		// broadcast.
		if(!Radio248047_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio248047_track_types, R.array.Radio248047_track_files);
			if(!playlistExpandable) {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageKey = "Radio248047/radio_playlist_408352_260045_248047";
				builder = builder.withTracks(this, R.array.Radio248047_track_files, R.array.Radio248047_track_titles, R.array.Radio248047_track_descriptions, R.array.Radio248047_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.owner = getClass().getName();
				playlist = builder.build();
				refreshList();
			} else {
				needRefresh = true;
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, so a stored playlist up to one day old is
				// accepted.
				loadPlaylist(showingTrackInfo || stopped ? 0 : 1000 * 60 * 60 * 24);
			}
		} else {
			// On a fresh start while the manager is busy, expandability is worked out again to
			// decide whether the refresh action is offered; after rotation the saved values are
			// kept.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio248047_track_types, R.array.Radio248047_track_files);
				needRefresh = playlistExpandable;
			}
			if(Radio248047_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarColor to take the colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Chooses the accent colour, from the toolbar theme when color is -1 and a theme attribute
	 * exists, otherwise from the argument, derives the toolbar tint from it and applies the accent
	 * to the play, pause and stop icons and to the title and time text.
	 */
	private void applyToolbarColor(int color) {
		if(color == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeRes != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		toolbarTint = accentColor;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeRes != 0) {
			toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if(timeView != null) {
			timeView.setTextColor(accentColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if(stopView != null) {
			stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the action bar with the share icon when visible, otherwise
		// removed.
		if(shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh makes sense; a spinner requested earlier is
		// started now that refreshItem exists.
		if(needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			// Share text prefers the service's track title unless it is the "no track" text,
			// appending a remote uri; otherwise the playlist's current item; otherwise the app
			// title, e.g. no track and no current index gives listening_to with the app title.
			case R.id.share: {
				String title = "";
				if(audioService != null && audioService.hasTrack()) {
					title = audioService.getTrackTitle();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, title);
					} else {
						title = "";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						title += (title.length() > 0 ? " " : "") + currentItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					title = buildNowPlayingText(currentItem);
				}
				if(title.length() == 0) {
					title = getString(R.string.listening_to, AppInfo.getTitle(Radio248047.this, fallbackTitle));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Refresh saves the list position first, then rebuilds the playlist through EXPAND.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Radio248047.this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		// Items not handled here go to the base class, which may still claim them.
		if(!handled && super.onOptionsItemSelected(item)) {
			return true;
		}
		return handled;
	}

	/**
	 * The item id is the row position and the group id the action: 1 to 3 ringtone types, 4 share,
	 * 6 info, 11 download then play, 12 download, 13 cancel, 14 and 15 play, 16 pause, 17 stop, 18
	 * reset position, 19 delete download.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if(position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		AudioItem item;
		int group = menuItem.getGroupId();
		switch(group) {
			case 1:
				if(ringtoneEnabled) {
					// Write-settings access is checked before storage permission, so a request may
					// pass through both round trips before setRingtone runs.
					if(canWriteSettings()) {
						applyRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2:
				if(notificationEnabled) {
					if(canWriteSettings()) {
						applyRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3:
				if(alarmEnabled) {
					if(canWriteSettings()) {
						applyRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 4:
				if(shareEnabled) {
					Intent sendIntent = null;
					String text = null;
					if(playlist != null) {
						item = playlist.getItem(position);
						if(item != null) {
							text = buildNowPlayingText(item);
							if(text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getTitle(Radio248047.this, fallbackTitle));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			// Info lookup starts when dialog 3 is prepared, which reads gettingTrackItem.
			case 6:	// Track info
				if(playlist != null) {
					item = playlist.getItem(position);
					if(item != null) {
						item.type.isLiveStream();
						gettingTrackItem = item;
						showDialog(3);
					}
				}
				break;
			case 11:	// Queue download and auto-play
				if(playlist != null) {
					item = playlist.getItem(position);
					if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator so a later
						// download does not match, and so replace, an earlier pending play intent
						// with the same action.
						int notificationId = IdGenerator.next();
						Playlist playlist = this.playlist;
						String track = item.title;
						Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", (Uri) null, this, AudioService.class);
						autoPlayIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
						if(playlist != null) {
							autoPlayIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", playlist.playlistId);
						}
						autoPlayIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio248047_PlaylistManager.getActionPrefix());
						if(track != null && !track.isEmpty()) {
							autoPlayIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", track);
						}
						Intent requestIntent = Radio248047_PlaylistManager.createLoadIntent(this, "Radio248047_playlist.json");
						// The nested PendingIntent lets the play request reload this screen's
						// playlist file through the manager when it fires.
						autoPlayIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), requestIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, autoPlayIntent, 0);
						if(pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent with the autoplay extras.
							if(audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, pendingIntent);
							} else {
								Intent startService = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startService.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
								startService.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
								startService.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(startService);
							}
							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:	// Download
				if(playlist != null) {
					item = playlist.getItem(position);
					if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.downloadFile(item.uri);
						} else {
							Intent startService = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startService.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
							startService.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
							startService(startService);
						}
					}
				}
				break;
			case 13:	// Cancel download
				if(playlist != null && audioCacheService != null) {
					item = playlist.getItem(position);
					if(item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				break;
			case 16:	// Pause
				// Pause and stop act only when the service plays this playlist and the row is
				// playable, so another screen's playback is not interrupted.
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
					audioService.playerType = 3;
					audioService.setPlayRequested(false);
					Intent runServiceIntent = new Intent(audioService.getPauseAction(), null, Radio248047.this, audioService.getClass());
					startService(runServiceIntent);
				}
				break;
			case 17:	// Stop
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
					audioService.playerType = 3;
					audioService.setPlayRequested(false);
					Intent runServiceIntent = new Intent(audioService.getStopAction(), null, Radio248047.this, audioService.getClass());
					startService(runServiceIntent);
				}
				break;
			case 18:	// Reset position
				if(audioService != null && playlist != null) {
					boolean matches = playlist.matches(audioService.getPlaylist());
					boolean updated = false;
					// For the service's own track the live position is reset as well; for any
					// other row only the stored progress is zeroed, and only when the cache
					// service is bound.
					if(matches && playlist.isPlayable(position)) {
						audioService.playerType = 3;
						audioService.setPlayRequested(false);
						audioService.resetPosition();
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						updated = true;
					} else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						updated = true;
					}
					if(updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:	// Delete downloaded file
				if(playlist != null) {
					item = playlist.getItem(position);
					if(item != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteDownload(item.uri);
						} else {
							Intent startService = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							startService.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
							startService(startService);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track selected
	private void selectPlaylist(Playlist newPlaylist) {
		// With no service or no new playlist nothing is handed over.
		if(audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if(current != null) {
				// When the service already holds our current playlist object the index is left as
				// it is; a different object must match the new playlist or the hand-over is
				// skipped.
				if(!current.equals(playlist)) {
					if(!current.matches(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// If the service playlist's current entry is not the service's current item,
					// the item is found in the new playlist by identity, then by uri, e.g. a
					// reordered list where the track moved from 2 to 5 resumes at 5.
					if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so rows show playing or
				// paused correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys written here are read back in onCreate; the info dialog's scroll offset is taken from
	 * its scroll view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadSource);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null) {
				trackInfoScrollY = v.getScrollY();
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
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The visible list position is stored on every pause so refreshList can restore it later.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists a restart reloads: EXPANDED status triggers a fresh expand,
		// SAVED a load accepting a copy up to a day old.
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio248047_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write-settings screen's request code; if access is now granted the pending
		// request resumes, possibly into the storage permission step, otherwise it is dropped.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(permissionRequestCode != -1 && pendingItemIndex != -1) {
					applyRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds the service with the START action unless bound or binding, and registers the three
	 * local receivers; the null checks keep a receiver from being registered twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent runServiceIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.START",
					(Uri) null, Radio248047.this, AudioService.class);
			runServiceIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
			bindService(runServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio248047.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved when leaving unless the manager is already saving.
		if(playlistExpandable && !Radio248047_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding clears both flags so the next onStart binds again.
		if(serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so the lazy lookups find fresh views after the activity
		// returns.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		stopBlinking();
		if(currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
	}

	@Override
	protected void onDestroy() {
		// A lookup still running is cancelled so its result does not arrive after the activity is
		// gone.
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 come from applyRingtoneWithPermission; on a grant the stored row is
		// set with the matching type, and a denial only clears the pending request below.
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Permission request handled
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio248047_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog
	 * and for saving the scroll offset; dialog 3 is the spinner shown while a lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch(id) {
			case 2:	// Track info
				trackInfoView = LayoutInflater.from(Radio248047.this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(Radio248047.this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo so the dialog is not
							// reopened after rotation.
							showingTrackInfo = false;
						}

					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			case 3:	// Track info progress
				ProgressDialog progressDialog = new ProgressDialog(Radio248047.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the lookup and clears gettingTrackItem,
						// so a rotation does not restart it.
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				result = progressDialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * Track-info texts shown by dialog 2; they are saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; kept across rotation so preparing dialog 3 restarts the
	 * lookup, and set to null to signal that the lookup was cancelled or finished.
	 */
	AudioItem gettingTrackItem;

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		// Case 2 fills the info dialog, hiding heading, line and text of each empty section; case
		// 3 starts the lookup for gettingTrackItem.
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View headingView, lineView;
		switch(id) {
			case 2:
				if(this.showingTrackInfo && trackInfoView != null) {
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView s = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(s != null) {
								// The scroll is posted so it runs after the description has been
								// laid out, restoring the offset saved in trackInfoScrollY.
								s.post(new Runnable() {

									@Override
									public void run() {
										s.scrollTo(0, trackInfoScrollY);
									}

								});
							}
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem item = gettingTrackItem;
				if(item != null) {
					// onResult clears the lookup state and shows the info; onError records the
					// stream's uri as failed; isCancelled reports true once gettingTrackItem has
					// been cleared.
					final StreamInfoTask2.ResultCallback callback = new StreamInfoTask2.ResultCallback() {

						@Override
						public void onResult(TrackInfo2 trackInfo) {
							gettingTrackItem = null;
							pendingTask = null;
							showTrackInfo(item, trackInfo);
						}

						@Override
						public void onError(String url, int code) {
							lastBadSource = item.uri;
						}

						public boolean isCancelled() {
							return gettingTrackItem == null;
						}

					};
					// A live stream that failed before skips the network lookup and shows empty
					// info at once; other live streams use StreamInfoTask2.
					if(item.type.isLiveStream()) {
						if(isNewSource(item.uri)) {
							gettingTrackItem = item;
							StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
							String[] uriString = {item.uri};
							pendingTask = streamInfoTask;
							streamInfoTask.execute(uriString);
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						gettingTrackItem = item;
						if(item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							pendingTask = assetInfoTask;
							try {
								String path = item.uri;
								// Assets are opened under the playlist folder when one is set,
								// e.g. folder "radio" and uri "a.mp3" gives "radio/a.mp3".
								if(playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									path = playlist.folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetInfoTask.execute(afd);
							} catch(IOException e) {
								e.printStackTrace();
								pendingTask = null;
								gettingTrackItem = null;
								if(handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(3);
										}

									});
								}
							}
						} else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							pendingTask = streamInfoTask;
							String[] uriString = {item.uri};
							streamInfoTask.execute(uriString);
						}
					}
				} else {
					// No item to look up, so the spinner is removed again in a posted runnable.
					if(handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(3);
							}

						});
					}
				}
				break;
		}
	}

	@Override
	protected void onToolbarSwatchReady(int headerColor, int bodyColor) {
		// -1 means no header colour, leaving the controls background as it is; the body colour is
		// passed on, where -1 makes applyToolbarColor use the theme.
		if(headerColor != -1) {
			toolbarColor = headerColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(bodyColor);
	}

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers.
	 */
	private LocalBroadcastManager broadcastManager;
}
